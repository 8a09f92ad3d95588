/*
 * Coordinates an ApiService with a Storage for a whitelabel-based auth client. All state (access
 * key, whitelabel id, whitelabel, client id, token, user, locale, game item) is read from and
 * written to Storage, not held in fields. A whitelabel must be stored before tokens or
 * authenticated calls work, through loadWhitelabel or getOrLoadWhitelabel. loadToken then stores a
 * token, and the user, payment and quest calls reuse it, refreshing it first when it has expired.
 * Whitelabel and game-item lookups first exchange the access key for a JWT.
 */
package com.calteria.auth.repository

import com.calteria.auth.api.ApiService
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.GameItem
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.Constants
import java.util.Locale
import net.swiftzer.semver.SemVer

internal class Repository(accessKey: String, whitelabelId: String?, private val apiService: ApiService, private val storage: Storage) {

    /**
     * Each construction overwrites the stored access key and whitelabel id with the constructor
     * arguments, so later getters read these values back from Storage.
     */
    init {
        storage.setAccessKey(accessKey)
        storage.setWhitelabelId(whitelabelId)
    }

    private val accessKey
        get() = storage.getAccessKey()

    private val whitelabelId
        get() = storage.getWhitelabelId()

    //-----JWT Token
    private suspend fun loadJwtToken(accessKey: String): String {
        val resp = apiService.getJwtToken(accessKey)
        return resp.token
    }

    //-----Whitelabel
    @Throws(ApiOutdatedException::class)
    suspend fun loadWhitelabel(): Whitelabel {
        val id = this.whitelabelId
        // The stored whitelabel id is matched against each slug. No match throws
        // NullPointerException. A match is persisted through the whitelabel setter before it is
        // returned.
        return (loadWhitelabels().firstOrNull { it.slug == id }
            ?: throw NullPointerException("The whitelabel '$id' does not exist."))
            .also {
                whitelabel = it
            }
    }

    @Throws(ApiOutdatedException::class)
    private suspend fun loadWhitelabels(): List<Whitelabel> {
        val id = this.whitelabelId
        val jwtToken = loadJwtToken(this.accessKey)
        val resp = apiService.getWhitelabels(jwtToken)
        // minVersion is compared as a float against 1.0. For example, 1.1 is greater than 1.0, so
        // the matching whitelabel's url is stored as the update url and ApiOutdatedException is
        // thrown. A value of 1.0 or lower returns the list.
        val minApiVersion = resp.minVersion.toFloat()
        if (1.0f < minApiVersion) {
            resp.whitelabels.firstOrNull { it.slug == id }
                ?.also {
                    storage.setApiUpdateUrl(it.url)
                }
            throw ApiOutdatedException("API is outdated. Current version: 1.0. Actual version: $minApiVersion.")
        } else {
            return resp.whitelabels
        }
    }

    private fun removeWhitelabel() {
        storage.removeWhitelabel()
    }

    var whitelabel: Whitelabel?
        get() = storage.getWhitelabel()
        /**
         * Assigning null clears the stored whitelabel instead of storing null.
         */
        private set(value) {
            if (value != null) storage.setWhitelabel(value) else removeWhitelabel()
        }

    //-----Token
    private suspend fun getOrRefreshToken(): Token? {
        // Returns null when no token is stored. An expired token is replaced through refreshToken,
        // which also persists the new token.
        return token
            ?.run { if (isExpired()) refreshToken() else this }
    }

    suspend fun loadToken(code: String?, grantType: String?, redirectUri: String?, codeVerifier: String?): Token {
        // loadToken does not load a whitelabel itself, so one must already be in Storage.
        val tokenUrl = whitelabel?.tokenUrl ?: throw NullPointerException("The whitelabel can't be null.")
        val clientId = this.clientId
        return apiService.getToken(tokenUrl, clientId, code, grantType, redirectUri, codeVerifier)
            .also {
                token = it
            }
    }

    suspend fun refreshToken(): Token {
        // Uses the stored token's refresh token, and the response replaces the stored token.
        val token = this.token ?: throw NullPointerException("The token can't be null.")
        val tokenUrl = whitelabel?.tokenUrl ?: throw NullPointerException("The whitelabel can't be null.")
        val clientId = this.clientId
        val refreshToken = token.refreshToken
        // The grant type is left at its default value
        return apiService.refreshToken(tokenUrl, clientId, refreshToken = refreshToken)
            .also {
                this.token = it
            }
    }

    fun setClientId(clientId: String) {
        storage.setClientId(clientId)
    }

    val clientId
        get() = storage.getClientId()

    var token: Token?
        get() = storage.getToken()
        private set(value) {
            // As with the whitelabel, null removes the stored token.
            if (value != null) storage.setToken(value) else removeToken()
        }

    private fun removeToken() {
        storage.removeToken()
    }

    //-----User
    private fun removeUser() {
        storage.removeUser()
    }

    var user: User?
        get() = storage.getUser()
        private set(value) {
            if (value != null) storage.setUser(value) else removeUser()
        }

    suspend fun loadUser(profileUrl: String? = null): User {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        // An explicit profileUrl takes precedence. The whitelabel is only required when profileUrl
        // is null.
        val profile = profileUrl ?: whitelabel?.profileUrl ?: throw NullPointerException("The whitelabel can't be null.")
        return apiService.getUser(profile, "Bearer ${token.accessToken}")
            .also {
                user = it.user
            }.user
    }

    suspend fun reloadUser(): User {
        val token = getOrRefreshToken()
        val whitelabel = this.whitelabel
        // Unlike loadUser, this always uses the stored whitelabel's profileUrl and needs both the
        // token and the whitelabel.
        return if (token != null && whitelabel != null) {
            val url = whitelabel.profileUrl
            val authHeader = "Bearer ${token.accessToken}"
            return apiService.getUser(url, authHeader).also {
                user = it.user
            }.user
        } else throw NullPointerException("The token and/or whitelabel can't be null.")
    }

    fun setLocale(locale: Locale) {
        // Only the language code is checked. A locale whose language is not in SUPPORTED_LANGUAGES
        // is stored as Locale.ENGLISH.
        if (Constants.SUPPORTED_LANGUAGES.contains(locale.language)) storage.setLocale(locale) else storage.setLocale(Locale.ENGLISH)
    }

    fun getLocale() = storage.getLocale()

    private fun removeGameItem() {
        storage.removeGameItem()
    }

    /**
     * Leaves the access key, whitelabel id, client id and locale in Storage, so the repository can
     * load again without being rebuilt.
     */
    fun clearLocalData() {
        removeUser()
        removeToken()
        removeWhitelabel()
        removeGameItem()
    }

    //-----Payment
    suspend fun proceedPayment(paymentId: String, amount: Int?): BaseStatusResp {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = this.whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        // Endpoints are built by appending a fixed path to the whitelabel's base url, here
        // "/api/v1/payments".
        val url = "${whitelabel.url}/api/v1/payments"
        val authHeader = "Bearer ${token.accessToken}"
        return apiService.proceedPayment(url, authHeader, paymentId, amount)
    }

    //-----Quest
    suspend fun getCurrentQuestData(): QuestData {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = this.whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        val url = "${whitelabel.url}/api/v1/quests/current"
        val authHeader = "Bearer ${token.accessToken}"
        return apiService.getCurrentQuestData(url, authHeader)
    }

    //-----Payment info
    suspend fun getPaymentInfo(paymentId: String): PaymentInfo {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = this.whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        // The payment id is inserted into the path as given, after "/api/v1/payments/".
        val url = "${whitelabel.url}/api/v1/payments/$paymentId"
        val authHeader = "Bearer ${token.accessToken}"
        return apiService.getPaymentInfo(url, authHeader)
    }

    //-----Game item
    @Throws(ApiOutdatedException::class)
    suspend fun hasUpdate(appId: String, currentVersionName: String): Boolean {
        // Returns false when no game item matches appId. SemVer.parse may throw on a malformed
        // version string.
        val rawVersionCode = getOrLoadGameItem(appId)?.rawVersionCode ?: return false
        val currentVersion = SemVer.parse(currentVersionName)
        val version = SemVer.parse(rawVersionCode)
        // True only when compareTo returns 1. For example, remote 1.2.0 against current 1.1.0 is
        // newer, while equal versions compare as 0 and give false.
        return version.compareTo(currentVersion) == 1
    }

    @Throws(ApiOutdatedException::class)
    suspend fun getOrLoadGameItem(appId: String): GameItem? {
        // A stored game item is returned without a network call. Only when Storage holds none are
        // items fetched and filtered by appId.
        val gameItem = storage.getGameItem()
        return if (gameItem == null) loadGameItem(appId) else gameItem
    }

    @Throws(ApiOutdatedException::class)
    private suspend fun loadGameItem(appId: String): GameItem? {
        // A matching item is persisted so later calls can use the stored copy. When nothing
        // matches, null is returned and nothing is stored.
        return getGameItems().firstOrNull { it.appId == appId }
            ?.also {
                setGameItem(it)
            }
    }

    private fun setGameItem(value: GameItem) {
        storage.setGameItem(value)
    }

    @Throws(ApiOutdatedException::class)
    private suspend fun getGameItems(): List<GameItem> {
        val jwtToken = loadJwtToken(this.accessKey)
        // May load and store the whitelabel here, which can throw ApiOutdatedException before any
        // items are requested.
        val whitelabel = getOrLoadWhitelabel()
        return apiService.getGameItems("${whitelabel.url}/api/v1/items", jwtToken).items
    }

    @Throws(ApiOutdatedException::class)
    suspend fun getOrLoadWhitelabel(): Whitelabel {
        // Storage is checked first, so loadWhitelabel and its network calls run only when no
        // whitelabel is stored.
        return storage.getWhitelabel() ?: loadWhitelabel()
    }
}
