/*
 * Holds the state of one charger's detail screen and updates it from repository calls. Each public
 * action launches a coroutine in viewModelScope, awaits a repository method and folds the returned
 * ApiResult into the single ChargerDetailUiState flow with update. Favorite and sign-in status are
 * separate repository flows, shared only while collected. Detail loading starts at construction,
 * and each successful load then checks watch status, which requires a token.
 */
package com.example.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CreateBookingRequest
import com.example.data.remote.ApiResult
import com.example.data.repository.PakEvRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChargerDetailViewModel(
    private val chargerId: String,
    private val repository: PakEvRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ChargerDetailUiState())
    val uiState: StateFlow<ChargerDetailUiState> = _uiState.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 seconds after the last collector
     * leaves, so a short gap in collection does not restart it; the value is false until the
     * repository emits.
     */
    val isFavorite: StateFlow<Boolean> = repository.observeIsFavorite(chargerId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Seeded from hasToken so the value read before the first emission already reflects the stored
     * token.
     */
    val isSignedIn: StateFlow<Boolean> = repository.isSignedIn()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), repository.hasToken())

    init {
        loadDetail()
    }

    fun loadDetail(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // The spinner shows only when no detail exists yet; a refresh over already loaded
            // detail keeps that content visible.
            _uiState.update { it.copy(isLoading = it.detail == null, errorMessage = null) }
            when (val result = repository.getChargerDetail(chargerId, forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            detail = result.data,
                            isLoading = false,
                            isOffline = result.fromOfflineCache,
                            errorMessage = null
                        )
                    }
                    // Runs only after a successful load and in its own coroutine, so the detail is
                    // shown without waiting for the watch list.
                    checkWatchStatus()
                }
                is ApiResult.Error -> {
                    // Existing detail is kept on failure, and errorMessage is set only when there
                    // is nothing to show, so a failed refresh never replaces loaded content with
                    // an error.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isOffline = result.isOffline,
                            errorMessage = if (it.detail == null) result.message else null
                        )
                    }
                }
            }
        }
    }

    private fun checkWatchStatus() {
        if (!repository.hasToken()) return
        viewModelScope.launch {
            when (val result = repository.getMyWatches()) {
                is ApiResult.Success -> {
                    // Matches on resolvedChargerId; on any non-success result isWatching keeps its
                    // previous value.
                    val isWatched = result.data.any { it.resolvedChargerId == chargerId }
                    _uiState.update { it.copy(isWatching = isWatched) }
                }
                else -> {}
            }
        }
    }

    fun toggleFavorite() {
        val detail = _uiState.value.detail ?: return
        viewModelScope.launch {
            // The new value is the negation of isFavorite's current value; the screen sees the
            // change through observeIsFavorite, not through uiState.
            repository.setFavorite(detail.toSummary(), !isFavorite.value)
        }
    }

    fun toggleWatch(onRequireSignIn: () -> Unit) {
        // Checked before launching, so the sign-in callback runs synchronously and no loading
        // state is set.
        if (!repository.hasToken()) {
            onRequireSignIn()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isActionLoading = true, actionMessage = null) }
            // Captured once, so the repository call chosen and the message and flag written
            // afterwards all agree with the same starting state.
            val isCurrentlyWatching = _uiState.value.isWatching
            val result = if (isCurrentlyWatching) {
                repository.unwatchCharger(chargerId)
            } else {
                repository.watchCharger(chargerId)
            }
            when (result) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            isWatching = !isCurrentlyWatching,
                            isActionLoading = false,
                            actionMessage = if (!isCurrentlyWatching) "We'll alert you as soon as this charger is free." else "Removed availability alert."
                        )
                    }
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isActionLoading = false, actionMessage = result.message) }
                }
            }
        }
    }

    fun loadBookedSlots() {
        viewModelScope.launch {
            _uiState.update { it.copy(isSlotsLoading = true, bookingError = null, fieldErrors = emptyMap()) }
            when (val result = repository.getChargerSlots(chargerId)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(isSlotsLoading = false, bookedSlots = result.data) }
                }
                is ApiResult.Error -> {
                    // A failed fetch keeps any previously loaded bookedSlots and sets no error
                    // message.
                    _uiState.update { it.copy(isSlotsLoading = false) }
                }
            }
        }
    }

    fun submitBooking(date: String, time: String, hours: Double, paymentMethod: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBooking = true,
                    bookingError = null,
                    fieldErrors = emptyMap(),
                    bookingSuccessMessage = null
                )
            }
            val request = CreateBookingRequest(
                chargerId = chargerId,
                date = date,
                time = time,
                hours = hours,
                paymentMethod = paymentMethod
            )
            when (val result = repository.createBooking(request)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(isBooking = false, bookingSuccessMessage = "Booking request sent! Status: pending host confirmation.") }
                    // Called only after the success message is in the state.
                    onSuccess()
                }
                is ApiResult.Error -> {
                    // fieldErrors carries per-field messages from the error result, alongside the
                    // general bookingError.
                    _uiState.update { it.copy(isBooking = false, bookingError = result.message, fieldErrors = result.fieldErrors) }
                }
            }
        }
    }

    fun clearFeedback() {
        // Clears only the transient messages; errorMessage and fieldErrors are left as they are.
        _uiState.update { it.copy(bookingError = null, bookingSuccessMessage = null, actionMessage = null) }
    }
}
