/*
 * Holds the state of a charger list screen and reloads it from the repository whenever a filter,
 * the search text, the sort order or the first location fix changes. The screen state lives in a
 * single flow; favourites are two separate repository flows. Every reload captures the current
 * state, sets loading flags and requests page one with offset 0, replacing the list. loadMore
 * appends later pages from the same snapshot until the held count reaches total.
 */
package com.example.ui.list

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

class ListViewModel(private val repository: PakEvRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(ListUiState())
    val uiState: StateFlow<ListUiState> = _uiState.asStateFlow()

    /**
     * Shared from the repository while collected and kept for 5000 ms after the last collector
     * leaves; until the first emission the value is an empty set.
     */
    val favoriteIds = repository.getFavoriteChargerIds()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    val favoriteChargers = repository.getFavoriteChargers()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Pending debounced search; only onSearchChange sets or cancels it.
     */
    private var searchJob: Job? = null
    /**
     * The running first-page load; a newer loadInitial cancels it so the list answers the filters
     * on screen.
     */
    private var loadJob: Job? = null
    /**
     * The running page load; loadInitial cancels it, so a page for older filters is not appended.
     */
    private var loadMoreJob: Job? = null
    /**
     * Page size used both by the first load and by each loadMore request.
     */
    private val pageSize = 25

    /**
     * Cities and the first page are requested in parallel, in separate coroutines.
     */
    init {
        loadCities()
        loadInitial()
    }

    /**
     * Only the first fix triggers a reload, and only when sorting by nearest; later fixes are
     * stored and used by the next request.
     */
    fun updateUserLocation(lat: Double, lng: Double) {
        val wasNull = _uiState.value.userLat == null
        _uiState.update { it.copy(userLat = lat, userLng = lng) }
        if (wasNull && _uiState.value.sortOption == ChargerSortOption.NEAREST) {
            loadInitial()
        }
    }

    /**
     * Each keystroke cancels the previous wait, so the list reloads only after 350 ms without
     * typing. Once the delay ends, loadInitial launches its own coroutine, which the next
     * loadInitial cancels.
     */
    fun onSearchChange(q: String) {
        _uiState.update { it.copy(searchQuery = q) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350)
            loadInitial()
        }
    }

    fun selectCity(city: String?) {
        _uiState.update { it.copy(selectedCity = city) }
        loadInitial()
    }

    fun selectConnector(connector: String?) {
        _uiState.update { it.copy(selectedConnector = connector) }
        loadInitial()
    }

    fun selectSort(sort: ChargerSortOption) {
        _uiState.update { it.copy(sortOption = sort) }
        loadInitial()
    }

    fun toggleFreeNow() {
        _uiState.update { it.copy(onlyFreeNow = !it.onlyFreeNow) }
        loadInitial()
    }

    fun toggleBookable() {
        _uiState.update { it.copy(onlyBookable = !it.onlyBookable) }
        loadInitial()
    }

    /**
     * Only flips the flag without reloading; loadMore returns early while it is set.
     */
    fun toggleSavedOnly() {
        _uiState.update { it.copy(onlySaved = !it.onlySaved) }
    }

    /**
     * The new value is the opposite of the current favoriteIds snapshot; the repository flows then
     * emit the change.
     */
    fun toggleFavorite(charger: Charger) {
        viewModelScope.launch {
            val currentlyFav = favoriteIds.value.contains(charger.id)
            repository.setFavorite(charger, !currentlyFav)
        }
    }

    /**
     * Both requests bypass the cache, and the list shows the pull-to-refresh indicator instead of
     * the full loading state.
     */
    fun refresh() {
        loadCities(forceRefresh = true)
        loadInitial(forceRefresh = true, isPullRefresh = true)
    }

    private fun loadCities(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            when (val result = repository.getCities(forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(cities = result.data) }
                }
                is ApiResult.Error -> Unit
            }
        }
    }

    /**
     * The request uses the state captured here, before the coroutine starts, so updates made after
     * this call wait for the next reload.
     */
    fun loadInitial(forceRefresh: Boolean = false, isPullRefresh: Boolean = false) {
        val state = _uiState.value
        loadJob?.cancel()
        loadMoreJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = !isPullRefresh && it.chargers.isEmpty(),
                    isLoadingMore = false,
                    isRefreshing = isPullRefresh,
                    errorMessage = null
                )
            }
            // A cache key is set only when there is no search text, city, connector, free-now or
            // bookable filter, so one cached result is kept per sort option.
            val isInitialSearch = state.searchQuery.isBlank() && state.selectedCity == null && state.selectedConnector == null && !state.onlyFreeNow && !state.onlyBookable
            val cacheKey = if (isInitialSearch) "list_chargers_${state.sortOption.apiValue}" else null

            // Nearest sorting falls back to a fixed location while the user's position is unknown
            when (
                val result = repository.getChargers(
                    lat = if (state.sortOption == ChargerSortOption.NEAREST) (state.userLat ?: 31.5204) else state.userLat,
                    lng = if (state.sortOption == ChargerSortOption.NEAREST) (state.userLng ?: 74.3587) else state.userLng,
                    q = state.searchQuery,
                    city = state.selectedCity,
                    connector = state.selectedConnector,
                    status = if (state.onlyFreeNow) "free" else null,
                    bookable = if (state.onlyBookable) true else null,
                    sort = state.sortOption.apiValue,
                    limit = pageSize,
                    offset = 0,
                    forceRefresh = forceRefresh,
                    diskCacheKey = cacheKey
                )
            ) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            chargers = result.data.data,
                            total = result.data.total,
                            isLoading = false,
                            isRefreshing = false,
                            isOffline = result.fromOfflineCache,
                            errorMessage = null
                        )
                    }
                }
                is ApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isOffline = result.isOffline,
                            errorMessage = if (it.chargers.isEmpty()) result.message else null
                        )
                    }
                }
            }
        }
    }

    fun loadMore() {
        val state = _uiState.value
        // Stops while a load is running, when the saved-only view is on, or when every item is
        // held. Example: total 60 gives offsets 0, 25 and 50, and after the 10-item third page, 60
        // >= 60 ends paging.
        if (state.isLoading || state.isLoadingMore || state.chargers.size >= state.total || state.onlySaved) return

        loadMoreJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingMore = true) }
            when (
                val result = repository.getChargers(
                    lat = if (state.sortOption == ChargerSortOption.NEAREST) (state.userLat ?: 31.5204) else state.userLat,
                    lng = if (state.sortOption == ChargerSortOption.NEAREST) (state.userLng ?: 74.3587) else state.userLng,
                    q = state.searchQuery,
                    city = state.selectedCity,
                    connector = state.selectedConnector,
                    status = if (state.onlyFreeNow) "free" else null,
                    bookable = if (state.onlyBookable) true else null,
                    sort = state.sortOption.apiValue,
                    limit = pageSize,
                    offset = state.chargers.size
                )
            ) {
                is ApiResult.Success -> {
                    // Before appending, filter out duplicates by comparing IDs with current chargers
                    val existingIds = state.chargers.map { it.id }.toSet()
                    val newItems = result.data.data.filter { it.id !in existingIds }
                    // Appends to the current list rather than to the snapshot, and updates total
                    // in case the server count changed.
                    _uiState.update {
                        it.copy(
                            chargers = it.chargers + newItems,
                            total = result.data.total,
                            isLoadingMore = false
                        )
                    }
                }
                is ApiResult.Error -> {
                    // A failed page is not retried here; the next loadMore call asks for the same
                    // offset again.
                    _uiState.update { it.copy(isLoadingMore = false) }
                }
            }
        }
    }
}
