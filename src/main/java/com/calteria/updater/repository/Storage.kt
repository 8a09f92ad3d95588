/*
 * Keeps three string settings in the given SharedPreferences: a whitelabel id, an access key and a
 * locale language. Each setter writes one key through the KTX edit block, which applies
 * asynchronously by default. Each getter returns null when its key was never written.
 */
package com.calteria.updater.repository

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.Locale

class Storage(private val prefs: SharedPreferences) {

    companion object {
        private const val PREF_WHITELABEL_ID = "com_calteria_updater_pref_whitelabel_id"
        private const val PREF_ACCESS_KEY = "com_calteria_updater_pref_access_key"
        private const val PREF_LOCALE = "com_calteria_updater_pref_locale"
    }

    fun setWhitelabelId(whitelabelId: String) = prefs.edit {
        putString(PREF_WHITELABEL_ID, whitelabelId)
    }

    fun getWhitelabelId(): String? = prefs.getString(PREF_WHITELABEL_ID, null)

    fun setAccessKey(accessKey: String) = prefs.edit {
        putString(PREF_ACCESS_KEY, accessKey)
    }

    fun getAccessKey(): String? = prefs.getString(PREF_ACCESS_KEY, null)

    // Only the language part of the locale is stored.
    fun setLocale(locale: Locale) = prefs.edit {
        putString(PREF_LOCALE, locale.language)
    }

    /**
     * An empty stored string counts as unset and yields null. For example, a stored "de" becomes
     * Locale("de") with no country, so a region set earlier is not restored.
     */
    fun getLocale(): Locale? =
        prefs.getString(PREF_LOCALE, null)?.takeIf { it.isNotEmpty() }?.let(::Locale)
}
