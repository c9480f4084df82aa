/*
 * Immutable snapshot of the charger map screen: search, filters, user location, results, selection
 * and status flags.
 */
package com.example.ui.map

import com.example.data.model.Charger

/**
 * Defaults describe a first load, with isLoading true and location, chargers and selection empty
 * or null.
 */
data class MapUiState(
    val searchQuery: String = "",
    val selectedFilters: Set<MapFilterChip> = emptySet(),
    val userLat: Double? = null,
    val userLng: Double? = null,
    val chargers: List<Charger> = emptyList(),
    val selectedChargerId: String? = null,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val errorMessage: String? = null,
    val shouldFlyToUser: Boolean = false
)
