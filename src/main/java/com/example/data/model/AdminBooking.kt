/*
 * Holds one booking for admin views: its times, amount and fee, payment and payout states, and the
 * charger, host and driver involved.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is absent from the input.
 */
@Serializable
data class AdminBooking(
    val id: String = "",
    val status: String = "",
    val startAt: String = "",
    val endAt: String = "",
    val amount: Long = 0,
    val platformFee: Long = 0,
    val paymentMethod: String = "",
    val paymentStatus: String = "",
    val payoutStatus: String = "",
    val charger: AdminChargerRef = AdminChargerRef(),
    val host: AdminPerson = AdminPerson(),
    val driver: AdminPerson = AdminPerson()
)
