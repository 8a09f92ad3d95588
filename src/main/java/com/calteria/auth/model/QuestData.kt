/*
 * Quest answer in which only id is required; absent counters decode as 0 and completed as false.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestData(
    val id: Long,
    val title: String? = null,
    val description: String? = null,
    val progress: Int = 0,
    val goal: Int = 0,
    val completed: Boolean = false,
)
