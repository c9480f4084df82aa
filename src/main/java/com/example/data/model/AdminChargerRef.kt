package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Reference to a charger in the admin data.
 *
 *   { "id": ..., "title": ..., "city": ... }
 *
 * city is nullable and defaults to null when absent.
 */
@Serializable
data class AdminChargerRef(
    val id: String   = "",
    val title: String = "",
    val city: String? = null
)
