package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Aggregated charger statistics.
 *
 *   { "total": int, "pending": int, "active": int, "hosted": int, "public": int }
 */
@Serializable
data class AdminChargerStats(
    val total: Int   = 0,
    val pending: Int = 0,
    val active: Int  = 0,
    val hosted: Int  = 0,
    val public: Int  = 0
)
