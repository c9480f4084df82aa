/*
 * Immutable state for the account screen: every property has a default, so AccountUiState() is a
 * valid empty state, and changes are made through the data class copy().
 */
package com.example.ui.account

import com.example.data.model.AlertItem
import com.example.data.model.BookingItem
import com.example.data.model.Charger
import com.example.data.model.HostReviewItem
import com.example.data.model.UserProfile
import com.example.data.model.WatchEntry

/**
 * hostFieldErrors maps each field key to its list of messages and is kept apart from the single
 * form-wide hostFormError.
 */
data class AccountUiState(
    val profile: UserProfile? = null,
    val alerts: List<AlertItem> = emptyList(),
    val myBookings: List<BookingItem> = emptyList(),
    val watches: List<WatchEntry> = emptyList(),
    val myChargers: List<Charger> = emptyList(),
    val hostBookings: List<BookingItem> = emptyList(),
    val hostReviews: List<HostReviewItem> = emptyList(),
    val isProfileLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isFormSubmitting: Boolean = false,
    val banner: String? = null,
    val profileError: String? = null,
    val hostFormError: String? = null,
    val hostFieldErrors: Map<String, List<String>> = emptyMap(),
)
