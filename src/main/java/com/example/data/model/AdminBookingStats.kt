/*
 * Carries booking counts and money totals for serialization; fields missing from input decode as
 * zero.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminBookingStats(
    val total: Int = 0,
    val pending: Int = 0,
    val completed: Int = 0,
    val gmv: Long = 0,
    val fees: Long = 0,
    val owed: Long = 0
)
