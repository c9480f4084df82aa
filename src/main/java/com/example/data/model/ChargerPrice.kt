/*
 * Serializable charge price; absent keys decode to zero amount, PKR, per kWh.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChargerPrice(
    val amount: Double = 0.0,
    val currency: String = "PKR",
    val per: String = "kWh"
)
