package com.example.ui.evs

import com.example.data.model.EvDetail

/** UI state for the EV detail screen. */
data class EvDetailUiState(
    val detail: EvDetail? = null,
    val isLoading: Boolean = true,
    val isOffline: Boolean = false,
    val errorMessage: String? = null,
)
