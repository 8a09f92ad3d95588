package com.calteria.auth.model

import kotlinx.serialization.SerialName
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

@Serializable
data class PaymentReq(
    @SerialName("payment_id") val paymentId: String,
    val amount: Int?,
)
