/*
 * Serializable time range already booked on a charger.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookedSlot(
    val startAt: String = "",
    val endAt: String = ""
)
