/*
 * User record that is serializable for JSON and Parcelable for intent extras; UserResp unwraps the
 * answer's user key.
 */
package com.calteria.auth.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class User(
    val id: Long,
    val username: String? = null,
    val email: String? = null,
) : Parcelable

@Serializable
data class UserResp(val user: User)
