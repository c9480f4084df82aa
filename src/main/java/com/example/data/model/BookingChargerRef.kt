/*
 * Reference to the booked charger inside a booking; every field has a default.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookingChargerRef(
    val id: String = "",
    val title: String = "",
    val city: String? = null,
    val address: String? = null
)
