package com.example.ui.evs

import com.example.data.model.EvSummary

/** UI state for the EV marketplace filter bar + grid. */
data class EvsUiState(
    val searchQuery: String = "",
    val selectedType: String = "All",
    val selectedMaxPrice: MaxPriceOption = EV_MAX_PRICE_OPTIONS.first(),
    val evs: List<EvSummary> = emptyList(),
    val total: Int = 0,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val errorMessage: String? = null,
)
