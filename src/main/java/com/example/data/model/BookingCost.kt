/*
 * Serializable booking price; if a key is absent on decode, amount falls back to 0.0 and currency
 * to "PKR".
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookingCost(
    val amount: Double = 0.0,
    val currency: String = "PKR"
)
