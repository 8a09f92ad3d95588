/*
 * Item list answer; an absent items key decodes as an empty list.
 */
package com.calteria.updater.entity

import kotlinx.serialization.Serializable

@Serializable
data class GameItemsResp(
    val items: List<GameItem> = listOf(),
)
