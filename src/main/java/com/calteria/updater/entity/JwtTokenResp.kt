/*
 * Authentication answer holding the JWT; decoding fails without a token.
 */
package com.calteria.updater.entity

import kotlinx.serialization.Serializable

@Serializable
data class JwtTokenResp(
    val token: String,
)
