/*
 * Holds the state for an EV list screen and a single-EV detail screen, both fed by the repository.
 * Filter changes write into the list state first and then call loadEvs, which reads that state
 * back as its query. Search input is debounced through a cancellable job. Results and failures are
 * folded into new state copies, which are exposed as read-only flows.
 */
package com.example.ui.evs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.remote.ApiResult
import com.example.data.repository.PakEvRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EvsViewModel(private val repository: PakEvRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(EvsUiState())
    val uiState: StateFlow<EvsUiState> = _uiState.asStateFlow()

    private val _detailState = MutableStateFlow(EvDetailUiState())
    val detailState: StateFlow<EvDetailUiState> = _detailState.asStateFlow()

    /**
     * Holds the pending debounced search reload so that the next keystroke can cancel it before
     * its delay ends.
     */
    private var searchJob: Job? = null

    /** The running list load; a newer loadEvs cancels it, so the grid answers the filters shown. */
    private var loadJob: Job? = null

    /**
     * The first load runs with default filters as soon as the model is created.
     */
    init {
        loadEvs()
    }

    fun onSearchChange(q: String) {
        _uiState.update { it.copy(searchQuery = q) }
        searchJob?.cancel()
        // Debounce typing before reloading the list
        searchJob = viewModelScope.launch {
            delay(350)
            loadEvs()
        }
    }

    fun selectType(type: String) {
        _uiState.update { it.copy(selectedType = type) }
        loadEvs()
    }

    fun selectMaxPrice(option: MaxPriceOption) {
        _uiState.update { it.copy(selectedMaxPrice = option) }
        loadEvs()
    }

    /**
     * Passes forceRefresh to the repository and shows the pull indicator instead of the
     * full-screen loader.
     */
    fun refresh() = loadEvs(forceRefresh = true, isPullRefresh = true)

    fun loadEvs(forceRefresh: Boolean = false, isPullRefresh: Boolean = false) {
        // Filters are read once, before the launch, so the request uses the values present when
        // loadEvs is called, including any the caller has just written.
        val s = _uiState.value
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The full-screen loader shows only on a first load. For example, an empty evs with
            // isPullRefresh false gives isLoading true, while a reload over an existing list
            // leaves it false.
            _uiState.update {
                it.copy(
                    isLoading = !isPullRefresh && it.evs.isEmpty(),
                    isRefreshing = isPullRefresh,
                    errorMessage = null
                )
            }
            // Always asks for the first page of at most 60 results.
            when (val result = repository.getEvs(
                q = s.searchQuery,
                type = s.selectedType,
                maxPrice = s.selectedMaxPrice.maxPkr,
                limit = 60,
                offset = 0,
                forceRefresh = forceRefresh
            )) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            evs = result.data.data,
                            total = result.data.total,
                            isLoading = false,
                            isRefreshing = false,
                            isOffline = result.fromOfflineCache,
                            errorMessage = null
                        )
                    }
                }
                is ApiResult.Error -> {
                    // On failure the current list stays visible, and the error message is set only
                    // when there is nothing to show.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isOffline = result.isOffline,
                            errorMessage = if (it.evs.isEmpty()) result.message else null
                        )
                    }
                }
            }
        }
    }

    fun loadEvDetail(slug: String) {
        viewModelScope.launch {
            // Replaces the whole detail state, so any previous EV is cleared before the new slug
            // loads.
            _detailState.value = EvDetailUiState(isLoading = true)
            when (val result = repository.getEvDetail(slug)) {
                is ApiResult.Success -> {
                    _detailState.value = EvDetailUiState(
                        detail = result.data,
                        isLoading = false,
                        isOffline = result.fromOfflineCache
                    )
                }
                is ApiResult.Error -> {
                    _detailState.value = EvDetailUiState(
                        isLoading = false,
                        isOffline = result.isOffline,
                        errorMessage = result.message
                    )
                }
            }
        }
    }
}
