/*
 * Serializable snapshot of update progress. Its defaults let an empty JSON object decode as IDLE
 * at progress 0.
 */
package com.calteria.updater.service

import kotlinx.serialization.Serializable

@Serializable
data class UpdateState(
    val state: State = State.IDLE,
    val progress: Int = 0,
    val message: String? = null
) {
    enum class State {
        IDLE,
        RUNNING,
        DONE,
        FAILURE,
    }
}
