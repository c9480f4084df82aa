/*
 * Serializable weekly signup and booking counts; absent fields decode to empty or zero.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminWeek(
    val week: String = "",
    val signups: Int = 0,
    val bookings: Int = 0
)
