package com.calteria.auth.util

import android.util.Base64
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

object Pkce {

    // Allowed symbols for PKCE code_verifier (a-z / A-Z / 0-9 / -._~).
    private val charPool = ('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf('-', '.', '_', '~')

    private val secureRandom = SecureRandom().asKotlinRandom()

    /**
     * Held in memory only. A new process starts with no verifier and generates a fresh one, which
     * will not match a challenge sent earlier.
     */
    private var codeVerifier: String? = null

    fun getCodeVerifier(generateNew: Boolean = false): String {
        // The code_verifier is generated once and reused until a new one is requested.
        if (codeVerifier == null || generateNew) {
            codeVerifier = generateCodeVerifier()
        }
        // Never null here because it was assigned just above when missing.
        return codeVerifier!!
    }

    /**
     * The length is random in 43..128 inclusive, and each character is drawn from the 66-symbol
     * pool.
     */
    private fun generateCodeVerifier(): String = (1..(43..128).random(secureRandom))
        .map { secureRandom.nextInt(0, charPool.size) }
        .map(charPool::get)
        .joinToString("")

    // Base64url-encoded (no padding, no wrap) SHA-256 digest of the code_verifier.
    fun generateCodeChallenge(codeVerifier: String): String =
        Base64.encodeToString(codeVerifier.sha256(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
