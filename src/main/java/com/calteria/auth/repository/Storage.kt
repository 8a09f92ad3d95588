/*
 * Persists the SDK's session and configuration values in one SharedPreferences instance, one key
 * per value. Model objects (user, token, whitelabel, game item) are encoded to strings with
 * InjectorUtil.myJson on write and decoded on read, while locale, client id, update URL, access
 * key and whitelabel id are stored as plain strings. Each setter and remover goes through edit()
 * and apply(), so the in-memory value changes at once and the disk write happens in the
 * background. Getters return null, or a fixed default, when a key was never set or was removed.
 */
package com.calteria.auth.repository

import android.content.SharedPreferences
import com.calteria.auth.model.GameItem
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.InjectorUtil
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.util.Locale

class Storage(private val prefs: SharedPreferences) {

    fun setUser(user: User) {
        prefs.edit().putString(PREF_USER, InjectorUtil.myJson.encodeToString(user)).apply()
    }

    fun getUser(): User? {
        val userStr = prefs.getString(PREF_USER, null) ?: return null
        // Decoding uses the current User model, so a stored string that no longer matches it makes
        // this throw instead of returning null.
        return InjectorUtil.myJson.decodeFromString<User>(userStr)
    }

    fun removeUser() {
        prefs.edit().remove(PREF_USER).apply()
    }

    fun setToken(token: Token) {
        prefs.edit().putString(PREF_TOKEN, InjectorUtil.myJson.encodeToString(token)).apply()
    }

    fun getToken(): Token? {
        val tokenStr = prefs.getString(PREF_TOKEN, null) ?: return null
        return InjectorUtil.myJson.decodeFromString<Token>(tokenStr)
    }

    fun removeToken() {
        prefs.edit().remove(PREF_TOKEN).apply()
    }

    fun setLocale(locale: Locale) {
        // Only the language code is kept, so country and variant are lost: a pt_BR locale is
        // stored as "pt" and read back as a plain Portuguese locale.
        prefs.edit().putString(PREF_LOCALE, locale.language).apply()
    }

    fun getLocale(): Locale {
        // With nothing stored, the locale falls back to English rather than to the device default.
        val langCode = prefs.getString(PREF_LOCALE, null) ?: return Locale.ENGLISH
        return Locale(langCode)
    }

    fun setWhitelabel(whitelabel: Whitelabel) {
        prefs.edit().putString(PREF_WHITELABEL, InjectorUtil.myJson.encodeToString(whitelabel)).apply()
    }

    fun getWhitelabel(): Whitelabel? {
        val whitelabelStr = prefs.getString(PREF_WHITELABEL, null) ?: return null
        return InjectorUtil.myJson.decodeFromString<Whitelabel>(whitelabelStr)
    }

    fun removeWhitelabel() {
        prefs.edit().remove(PREF_WHITELABEL).apply()
    }

    fun setClientId(clientId: String) {
        prefs.edit().putString(PREF_CLIENT_ID, clientId).apply()
    }

    fun getClientId(): String {
        // The empty-string default means callers get "" rather than null until a client id is set.
        return prefs.getString(PREF_CLIENT_ID, "")!!
    }

    fun setApiUpdateUrl(apiUpdateUrl: String) {
        prefs.edit().putString(PREF_API_UPDATE_URL, apiUpdateUrl).apply()
    }

    fun getApiUpdateUrl(): String? {
        // Unlike the client id and the access key, this returns null when unset, and
        // ApiIssueDialog passes the value into its message as it is.
        return prefs.getString(PREF_API_UPDATE_URL, null)
    }

    fun setAccessKey(accessKey: String) {
        prefs.edit().putString(PREF_API_ACCESS_KEY, accessKey).apply()
    }

    fun getAccessKey(): String {
        return prefs.getString(PREF_API_ACCESS_KEY, "")!!
    }

    fun setWhitelabelId(whitelabelId: String?) {
        // Passing null to putString removes the key, so getWhitelabelId falls back to "calteria".
        prefs.edit().putString(PREF_API_WHITELABEL_ID, whitelabelId).apply()
    }

    fun getWhitelabelId(): String {
        return prefs.getString(PREF_API_WHITELABEL_ID, "calteria")!!
    }

    fun setGameItem(gameItem: GameItem) {
        prefs.edit().putString(PREF_GAME_ITEM, InjectorUtil.myJson.encodeToString(gameItem)).apply()
    }

    fun getGameItem(): GameItem? {
        val gameItemStr = prefs.getString(PREF_GAME_ITEM, null) ?: return null
        return InjectorUtil.myJson.decodeFromString<GameItem>(gameItemStr)
    }

    fun removeGameItem() {
        prefs.edit().remove(PREF_GAME_ITEM).apply()
    }

    companion object {
        private const val PREF_API_ACCESS_KEY = "com_calteria_sdk_pref_api_access_key"
        private const val PREF_API_UPDATE_URL = "com_calteria_sdk_pref_api_update_url"
        private const val PREF_API_WHITELABEL_ID = "com_calteria_sdk_pref_api_whitelabel_id"
        private const val PREF_CLIENT_ID = "com_calteria_sdk_pref_client_id"
        private const val PREF_GAME_ITEM = "com_calteria_sdk_pref_game_item"
        /**
         * All keys share one prefix, so these entries can be told apart from others kept in the
         * same preferences file.
         */
        private const val PREF_LOCALE = "com_calteria_sdk_pref_locale"
        private const val PREF_TOKEN = "com_calteria_sdk_pref_token"
        private const val PREF_USER = "com_calteria_sdk_pref_user"
        private const val PREF_WHITELABEL = "com_calteria_sdk_pref_whitelabel"
    }

}
