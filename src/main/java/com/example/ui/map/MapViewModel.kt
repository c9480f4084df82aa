/*
 * Drives a map screen of chargers by keeping one MapUiState in a StateFlow and turning location,
 * search text and filter chips into a repository query. Each input handler updates the state first
 * and then calls loadChargers, which reads that state to build the request, so the update must
 * come before the load. Results or errors are written back into the same state. Favorite ids come
 * from a separate stream that is shared while observed, and toggling a favorite reads its current
 * value.
 */
package com.example.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.Charger
import com.example.data.remote.ApiResult
import com.example.data.repository.PakEvRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(private val repository: PakEvRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(MapUiState())
    val uiState = _uiState.asStateFlow()

    private var searchJob: Job? = null

    // The running load; a newer loadChargers cancels it, so the pins answer the filters shown.
    private var loadJob: Job? = null

    // Observe favorites stream
    val favoriteIds: StateFlow<Set<String>> = repository.getFavoriteChargerIds()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    init {
        // Initial load with default coordinates (e.g., Lahore) until device location resolves
        loadChargers()
    }

    fun onLocationUpdated(lat: Double, lng: Double, flyToUser: Boolean = true) {
        // The previous coordinates are read before the update, so the check compares the new fix
        // with the old one. A first fix with null values always reloads. Example: moving from
        // 31.5204 to 31.5350 differs by 0.0146, which is above 0.01, so a forced refresh runs.
        val currentLat = _uiState.value.userLat
        val currentLng = _uiState.value.userLng
        _uiState.update { it.copy(userLat = lat, userLng = lng, shouldFlyToUser = flyToUser) }
        
        // Auto-refresh nearby results if user moved more than ~1km
        if (currentLat == null || currentLng == null || Math.abs(currentLat - lat) > 0.01 || Math.abs(currentLng - lng) > 0.01) {
            loadChargers(forceRefresh = true)
        }
    }

    /**
     * Clears the one-shot camera request so the map does not fly to the user again on later
     * emissions.
     */
    fun consumeFlyToUser() {
        _uiState.update { it.copy(shouldFlyToUser = false) }
    }

    fun onSearchQueryChange(query: String) {
        // The query is stored at once so the delayed load reads the latest text. Each keystroke
        // cancels the pending job, so only the last input followed by 350 ms of quiet loads.
        _uiState.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350) // debounce 350ms for typing
            loadChargers()
        }
    }

    fun toggleFilter(chip: MapFilterChip) {
        // Example: with HOST_CHARGERS and CCS2 selected, tapping PUBLIC_STATIONS yields CCS2 and
        // PUBLIC_STATIONS.
        _uiState.update { state ->
            val currentFilters = state.selectedFilters.toMutableSet()
            if (currentFilters.contains(chip)) {
                currentFilters.remove(chip)
            } else {
                // Public and host filters exclude each other
                if (chip == MapFilterChip.PUBLIC_STATIONS) currentFilters.remove(MapFilterChip.HOST_CHARGERS)
                if (chip == MapFilterChip.HOST_CHARGERS) currentFilters.remove(MapFilterChip.PUBLIC_STATIONS)
                currentFilters.add(chip)
            }
            state.copy(selectedFilters = currentFilters)
        }
        loadChargers()
    }

    fun selectCharger(chargerId: String?) {
        _uiState.update { it.copy(selectedChargerId = chargerId) }
    }

    fun toggleFavorite(charger: Charger) {
        viewModelScope.launch {
            val isFav = favoriteIds.value.contains(charger.id)
            repository.setFavorite(charger, !isFav)
        }
    }

    fun refresh() {
        loadChargers(forceRefresh = true, isPullRefresh = true)
    }

    fun loadChargers(forceRefresh: Boolean = false, isPullRefresh: Boolean = false) {
        // The state is read once here, so the request uses the filters, query and location as they
        // are at call time.
        val state = _uiState.value
        val activeFilters = state.selectedFilters
        
        // Map filter chips to backend parameters
        val status = if (activeFilters.contains(MapFilterChip.FREE_NOW)) "free" else null
        
        val speedSet = mutableSetOf<String>()
        if (activeFilters.contains(MapFilterChip.FAST_ABOVE)) {
            speedSet.add("fast")
            speedSet.add("rapid")
            speedSet.add("ultra")
        }
        // mutableSetOf keeps insertion order, so FAST_ABOVE sends "fast,rapid,ultra". With no
        // speed chip the value is null.
        val speedStr = if (speedSet.isNotEmpty()) speedSet.joinToString(",") else null
        
        val connector = if (activeFilters.contains(MapFilterChip.CCS2)) "CCS2" else null

        val typeStr = when {
            activeFilters.contains(MapFilterChip.PUBLIC_STATIONS) -> "public"
            activeFilters.contains(MapFilterChip.HOST_CHARGERS) -> null // host chargers are filtered locally below
            else -> null
        }

        val userLatVal = state.userLat ?: 31.5204 // Default Lahore
        val userLngVal = state.userLng ?: 74.3587
        
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The full loading flag is set only for a load that is not a pull refresh while no
            // chargers are shown yet. A pull refresh sets only the refreshing flag.
            _uiState.update { it.copy(isLoading = !isPullRefresh && it.chargers.isEmpty(), isRefreshing = isPullRefresh, errorMessage = null) }
            
            // Host requests ask for 100 rows instead of 60 because the list is narrowed locally
            // afterwards. A cache key is passed only when there is no search text and no filter.
            val result = repository.getChargers(
                lat = userLatVal,
                lng = userLngVal,
                q = state.searchQuery,
                type = typeStr,
                speed = speedStr,
                connector = connector,
                status = status,
                sort = "distance",
                limit = if (activeFilters.contains(MapFilterChip.HOST_CHARGERS)) 100 else 60,
                offset = 0,
                forceRefresh = forceRefresh,
                diskCacheKey = if (state.searchQuery.isBlank() && activeFilters.isEmpty()) "map_chargers_default" else null
            )
            
            when (result) {
                is ApiResult.Success -> {
                    var filteredResults = result.data.data
                    // Local filter of host chargers if requested
                    if (activeFilters.contains(MapFilterChip.HOST_CHARGERS)) {
                        // The server got no type for host chargers, so only rows with
                        // isHostCharger are kept.
                        filteredResults = filteredResults.filter { it.isHostCharger }
                    }
                    
                    _uiState.update { it.copy(
                        chargers = filteredResults,
                        isLoading = false,
                        isRefreshing = false,
                        isOffline = result.fromOfflineCache,
                        errorMessage = null
                    ) }
                }
                is ApiResult.Error -> {
                    // Chargers already shown are kept on failure, and the message is set only when
                    // the list is empty.
                    _uiState.update { it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isOffline = result.isOffline,
                        errorMessage = if (it.chargers.isEmpty()) result.message else null
                    ) }
                }
            }
        }
    }
}
