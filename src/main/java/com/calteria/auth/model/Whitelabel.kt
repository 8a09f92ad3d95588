/*
 * Whitelabel list answer. Slug, url and the token, profile and authorize URLs are required, so one
 * whitelabel lacking any of them fails the whole WhitelabelsResp, as a missing min_version does.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Whitelabel(
    val slug: String,
    val name: String? = null,
    val url: String,
    @SerialName("token_url") val tokenUrl: String,
    @SerialName("profile_url") val profileUrl: String,
    @SerialName("authorize_url") val authorizeUrl: String,
    @SerialName("android_app_store_id") val androidAppStoreId: String? = null,
)

@Serializable
data class WhitelabelsResp(
    val whitelabels: List<Whitelabel>,
    @SerialName("min_version") val minVersion: String,
)

@Serializable
data class JwtTokenResp(val token: String)
