/*
 * Decoded game entries, in which every field is optional and rawVersionCode keeps its JSON key
 * name unchanged. An absent items list decodes as empty.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GameItem(
    val slug: String? = null,
    @SerialName("app_id") val appId: String? = null,
    val rawVersionCode: String? = null,
    @SerialName("game_page") val gamePage: String? = null,
)

@Serializable
data class GameItemsResp(val items: List<GameItem> = listOf())
