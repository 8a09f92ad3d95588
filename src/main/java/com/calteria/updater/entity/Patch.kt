package com.calteria.updater.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 补丁数据
 *
 * @param oldVersion 旧版本号
 * @param newVersion 新版本号
 * @param downloadUrl 下载链接
 * @param dirDiff 是否为文件夹对比方式
 */
@Serializable
data class Patch(
    @SerialName("old_version") val oldVersion: String? = null,
    val newVersion: String? = null,
    @SerialName("url") val downloadUrl: String? = null,
    @SerialName("dir_diff") val dirDiff: Boolean? = null
)
