/*
 * OAuth token decoded from the token endpoint's JSON; isExpired adds expiresIn seconds to
 * obtainedAt and compares the sum with the wall clock.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OAuth token; [obtainedAt] is set when the token is received and stored with it, so that
 * [isExpired] still works after the token is read back from storage.
 */
@Serializable
data class Token(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("token_type") val tokenType: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 0,
    @SerialName("obtained_at") val obtainedAt: Long = System.currentTimeMillis(),
) {
    /**
     * With obtainedAt 1_000 and expiresIn 60 the token expires at 61_000 ms; with the default
     * expiresIn of 0 it counts as expired at once.
     */
    fun isExpired() = System.currentTimeMillis() >= obtainedAt + expiresIn * 1000
}
