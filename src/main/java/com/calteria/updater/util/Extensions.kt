/*
 * Wraps Android APIs that changed across SDK levels. Package lookups and parcelable extras use the
 * typed overloads from Android 13 (TIRAMISU) on and the older forms below it, while the
 * notification helpers read the app's own active notifications, which need API 23.
 */
package com.calteria.updater.util

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcelable
import android.service.notification.StatusBarNotification
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

internal fun Context.versionName(): String {
    // versionName is nullable in PackageInfo, so an unset version name becomes an empty string.
    return getPackageInfoCompat(packageName, flags = 0).versionName.orEmpty()
}

internal fun Context.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(flags.toLong()),
        )
    } else {
        packageManager.getPackageInfo(packageName, flags)
    }
}

/**
 * The first argument is used as the archive file path, and null comes back when that file can't be
 * parsed as a package.
 */
internal fun Context.getPackageArchiveInfoCompat(packageName: String, flags: Int = 0): PackageInfo? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageArchiveInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(flags.toLong()),
        )
    } else {
        packageManager.getPackageArchiveInfo(packageName, flags)
    }
}

@RequiresApi(Build.VERSION_CODES.M)
internal fun NotificationManager.getStatusBarNotification(
    vararg ids: Int,
): StatusBarNotification? {
    // Returns the first active notification whose id matches any of ids, ignoring tags; with no
    // ids passed it returns null.
    return activeNotifications.find {
        it.id in ids
    }
}

@RequiresApi(Build.VERSION_CODES.M)
internal fun NotificationManager.hasActiveNotification(
    vararg ids: Int,
): Boolean {
    return getStatusBarNotification(*ids) != null
}

internal fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

internal inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(key) as? T
    }
}
