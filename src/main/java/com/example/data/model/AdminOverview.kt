/*
 * Groups user, charger, booking, support and review statistics with a weekly list into one
 * serializable snapshot.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking a section still decodes, with empty stats or an
 * empty weekly list.
 */
@Serializable
data class AdminOverview(
    val users: AdminUserStats = AdminUserStats(),
    val chargers: AdminChargerStats = AdminChargerStats(),
    val bookings: AdminBookingStats = AdminBookingStats(),
    val support: AdminSupportStats = AdminSupportStats(),
    val reviews: AdminReviewStats = AdminReviewStats(),
    val weekly: List<AdminWeek> = emptyList()
)
