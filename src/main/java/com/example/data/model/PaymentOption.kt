package com.example.data.model

import kotlinx.serialization.Serializable

/** A payment option. */
@Serializable
data class PaymentOption(
    val id: String = "",
    val label: String = ""
)
