/*
 * Serializable record of a whitelabel's slug, display name and URL.
 */
package com.calteria.updater.entity

import kotlinx.serialization.Serializable

@Serializable
data class Whitelabel(
    val slug: String,
    val name: String,
    val url: String,
)
