/*
 * Serializable payment option with an optional id; both fields take their defaults when absent
 * from input.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookingPayWith(
    val id: String? = null,
    val label: String = ""
)
