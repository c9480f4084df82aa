/*
 * Serializable booking payload; with no defaults, every field must be present when decoding.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateBookingRequest(
    val chargerId: String,
    val date: String,
    val time: String,
    val hours: Double,
    val paymentMethod: String
)
