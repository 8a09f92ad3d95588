/*
 * Small Context, Activity and String helpers used across the SDK: hashing, locale-specific
 * strings, toasts, version lookup, guarded activity starts, manifest metadata and finishing with a
 * result.
 */
package com.calteria.auth.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.widget.Toast
import java.security.MessageDigest
import java.util.Locale

@JvmSynthetic
internal fun String.sha256() = hash("SHA-256")

@Suppress("SameParameterValue")
internal fun String.hash(algorithm: String): ByteArray {
    val bytes = this.toByteArray(Charsets.UTF_8)

    return MessageDigest
        .getInstance(algorithm)
        .digest(bytes)
}

@JvmSynthetic
internal fun Context.getLocalizedString(resId: Int, locale: Locale): String {
    // createConfigurationContext needs API 17, so older devices get the string in the current
    // locale.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return getString(resId)
    }

    // Copies the configuration so the app's own resources keep their locale.
    val config = Configuration(resources.configuration).apply {
        setLocale(locale)
    }

    return createConfigurationContext(config).getString(resId)
}

@JvmSynthetic
internal fun Context.showToast(message: String?, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

@JvmSynthetic
internal fun Context.versionName(): String {
    // versionName may be null, which becomes "".
    return packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
}

@JvmSynthetic
internal fun Context.tryStartActivity(intent: Intent): Boolean {
    // Catches any exception, such as ActivityNotFoundException, logs it and returns false instead
    // of throwing.
    return try {
        startActivity(intent)
        true
    } catch (e: Exception) {
        Log.w("CalteriaAuth", "tryStartActivity", e)
        false
    }
}

@JvmSynthetic
internal fun Context.getMetaDataString(key: String): String? {
    // Returns null when the app has no metadata bundle or the key is absent.
    return packageManager
        .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        .metaData
        ?.getString(key)
}

@JvmSynthetic
internal fun Activity.setResultAndFinish(resultCode: Int, data: Intent? = null) {
    setResult(resultCode, data)
    finish()
}
