/*
 * Holds one snapshot of the charger list screen: filter and sort choices, loaded cities and
 * chargers with a total count, optional user coordinates, and loading, refresh, offline and error
 * flags.
 */
package com.example.ui.list

import com.example.data.model.Charger
import com.example.data.model.CityInfo

/**
 * Defaults describe the first load: no filters, nearest-first sorting, empty lists and isLoading
 * set to true.
 */
data class ListUiState(
    val searchQuery: String = "",
    val selectedCity: String? = null,
    val selectedConnector: String? = null,
    val onlyFreeNow: Boolean = false,
    val onlyBookable: Boolean = false,
    val onlySaved: Boolean = false,
    val sortOption: ChargerSortOption = ChargerSortOption.NEAREST,
    
    val cities: List<CityInfo> = emptyList(),
    val chargers: List<Charger> = emptyList(),
    val total: Int = 0,
    val userLat: Double? = null,
    val userLng: Double? = null,
    
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val errorMessage: String? = null
)
