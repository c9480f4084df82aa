/*
 * Serializable person reference holding a name and an optional phone, both defaulted when absent.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookingPersonRef(
    val name: String = "",
    val phone: String? = null
)
