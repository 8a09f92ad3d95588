/*
 * Carries a whitelabel list and a minimum version string from serialized data.
 */
package com.calteria.updater.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding fails unless both keys are present.
 */
@Serializable
data class WhiteLabelsResp (
    val whitelabels :List<Whitelabel>,
    @SerialName("min_version")
    val minVersion: String,
)
