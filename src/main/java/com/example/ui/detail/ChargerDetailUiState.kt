/*
 * Immutable snapshot of a charger detail screen, covering the loaded detail, watch status, booked
 * slots and booking form results; the defaults describe the first state, loading with nothing
 * fetched.
 */
package com.example.ui.detail

import com.example.data.model.BookedSlot
import com.example.data.model.ChargerDetail

/**
 * As a data class it compares by value and offers copy(), so a new state can change a few fields
 * and keep the rest.
 */
data class ChargerDetailUiState(
    val detail: ChargerDetail? = null,
    val isLoading: Boolean = true,
    val isOffline: Boolean = false,
    val errorMessage: String? = null,
    val isWatching: Boolean = false,
    val isActionLoading: Boolean = false,
    val bookedSlots: List<BookedSlot> = emptyList(),
    val isSlotsLoading: Boolean = false,
    val isBooking: Boolean = false,
    val bookingError: String? = null,
    val fieldErrors: Map<String, List<String>> = emptyMap(),
    val bookingSuccessMessage: String? = null,
    val actionMessage: String? = null,
)
