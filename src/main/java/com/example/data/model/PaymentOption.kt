package com.example.data.model

import kotlinx.serialization.Serializable

/** Option de paiement. */
@Serializable
data class PaymentOption(
    val id: String = "",
    val label: String = ""
)
