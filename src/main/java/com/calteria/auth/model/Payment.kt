/*
 * Payment answers: PaymentInfo fails to decode without an id, and every other field may be absent.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentInfo(
    val id: String,
    val amount: Int? = null,
    val status: String? = null,
)

@Serializable
data class BaseStatusResp(
    val status: String? = null,
    val message: String? = null,
)
