/*
 * Serializable game build description that maps JSON keys onto properties, each of which defaults
 * when absent.
 */
package com.calteria.updater.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GameItem(
    val slug: String? = null,
    @SerialName("app_id")
    val appId: String? = null,
    @SerialName("rawVersionCode")
    val version: String? = null,
    @SerialName("download_url")
    val fileUrl: String? = null,
    @SerialName("apk_file_url")
    val apkFileUrl: String? = null,
    val patches: List<Patch> = listOf()
) {
    /**
     * download_url wins, and apk_file_url is used only when it is null.
     */
    fun getDownloadUrl() = fileUrl ?: apkFileUrl

    /**
     * Returns the first matching patch, or null if none matches.
     */
    fun getPatch(oldVersion: String) = patches.firstOrNull { it.oldVersion == oldVersion }
}
