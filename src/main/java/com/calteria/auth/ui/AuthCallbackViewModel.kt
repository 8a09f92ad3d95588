/*
 * Drives a browser-based sign-in and sign-out flow and publishes its progress as one AuthState
 * stream. startAuth loads whitelabel settings and publishes an authorize URL. proceedAuth
 * exchanges the returned authorization code for a token, loads the user and flags success. logout
 * builds the web logout URL, clears local data, then reports both. Each step copies only its own
 * fields into the shared state, and failures in the two coroutine steps land in the error field
 * instead of being thrown.
 */
package com.calteria.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.repository.Repository
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.Pkce
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.security.NoSuchAlgorithmException
import java.util.Locale

internal class AuthCallbackViewModel(
    private val repository: Repository,
    private val codeVerifier: String,
    private val redirectUri: String
) : ViewModel() {
    /**
     * Backing state; every write goes through update with copy, so concurrent steps keep each
     * other's fields.
     */
    private val _authState = MutableStateFlow(AuthState())
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    fun startAuth(signup: Boolean = false) {
        viewModelScope.launch {
            try {
                val whitelabel = repository.loadWhitelabel()
                // signup is passed on as the forced-registration flag of the authorize URL.
                val buildUrl = buildAuthUrl(whitelabel.authorizeUrl, signup)
                _authState.update {
                    it.copy(
                        authUrl = buildUrl
                    )
                }
            } catch (e: Exception) {
                _authState.update {
                    it.copy(
                        error = e
                    )
                }
            }
        }
    }

    fun proceedAuth(code: String) {
        // Clears authUrl synchronously before the token request starts, so observers no longer see
        // a pending authorize URL.
        _authState.update {
            it.copy(
                authUrl = null
            )
        }
        viewModelScope.launch {
            try {
                // loadUser runs only after loadToken returns; an exception from either sets
                // isAuthenticated to false and records the error.
                repository.loadToken(code, "authorization_code", redirectUri, codeVerifier)
                repository.loadUser()
                _authState.update {
                    it.copy(
                        isAuthenticated = true
                    )
                }
            } catch (e: Exception) {
                _authState.update {
                    it.copy(
                        isAuthenticated = false,
                        error = e
                    )
                }
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun buildAuthUrl(authorizeUrl: String, forceRegistration: Boolean): String {
        // A new verifier and its challenge are generated on each call; only the challenge goes
        // into the URL.
        val codeVerifier = Pkce.getCodeVerifier()
        val codeChallenge = Pkce.generateCodeChallenge(codeVerifier)

        // forceRegistration is passed as the text "true" or "false".
        return AuthUtil.buildAuthUrl(
            authorizeUrl,
            codeChallenge,
            redirectUri,
            repository.clientId,
            repository.getLocale(),
            forceRegistration.toString()
        )
    }

    /**
     * Yields null when either the whitelabel or the access token is missing, so logout then
     * publishes a null logoutUrl.
     */
    private fun buildWebLogoutUrl(): String? {
        val whitelabel = whitelabel
        val token = repository.token?.accessToken
        return if (whitelabel == null || token == null) null else
            AuthUtil.buildWebLogoutUrl(
                whitelabel.url,
                token,
                redirectUri
            )
    }

    private val whitelabel: Whitelabel? get() = repository.whitelabel

    val locale: Locale get() = repository.getLocale()

    fun logout() {
        // Built before clearLocalData because it reads the token and whitelabel from the
        // repository.
        val logoutUrl = buildWebLogoutUrl()
        clearLocalData()
        _authState.update { it.copy(isLoggedOut = true, logoutUrl = logoutUrl) }
    }

    private fun clearLocalData() {
        repository.clearLocalData()
    }
}
