/*
 * Drives the trip planner through one StateFlow that each setter replaces via update. Options load
 * once at construction, and plan() calls the repository in viewModelScope. plan() snapshots the
 * inputs first, then sets planning and records either the plan or the error message.
 */
package com.example.ui.trip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.ApiResult
import com.example.data.repository.PakEvRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TripViewModel(private val repository: PakEvRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(TripUiState())
    val uiState: StateFlow<TripUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // On failure the options keep their defaults with no error shown; an already chosen
            // car is kept, otherwise the first listed car is picked.
            when (val result = repository.tripOptions()) {
                is ApiResult.Success -> { val options = result.data; _uiState.update { it.copy(options = options, carId = it.carId ?: options.cars.firstOrNull()?.id) } }
                is ApiResult.Error -> Unit
            }
        }
    }

    fun setFrom(v: String) = _uiState.update { it.copy(from = v) }
    fun setTo(v: String) = _uiState.update { it.copy(to = v) }
    fun setCar(id: String) = _uiState.update { it.copy(carId = id) }
    /**
     * Out-of-range values are clamped, e.g. 5 becomes 10 and 120 becomes 100.
     */
    fun setSoc(v: Int) = _uiState.update { it.copy(soc = v.coerceIn(10, 100)) }
    /**
     * Only the text swaps; userLat and userLng stay, and plan uses them for whichever end reads
     * "My location".
     */
    fun swap() = _uiState.update { it.copy(from = it.to, to = it.from) }

    /** Set From to "My location"; [plan] will use lat,lng as the origin. */
    fun useMyLocation(lat: Double, lng: Double) = _uiState.update {
        it.copy(from = "My location", userLat = lat, userLng = lng)
    }

    fun plan() {
        val s = _uiState.value
        if (s.from.isBlank() || s.to.isBlank()) { _uiState.update { it.copy(error = "Enter where you start and where you're going.") }; return }
        // Coordinates replace the label, e.g. 31.5 and 74.3 give "31.5,74.3".
        fun query(place: String) = if (place == "My location" && s.userLat != null) "${s.userLat},${s.userLng}" else place
        viewModelScope.launch {
            _uiState.update { it.copy(planning = true, error = null) }
            when (val result = repository.planTrip(query(s.from), query(s.to), s.carId, s.soc)) {
                is ApiResult.Success -> _uiState.update { it.copy(planning = false, plan = result.data) }
                is ApiResult.Error -> _uiState.update { it.copy(planning = false, error = result.message) }
            }
        }
    }

    /**
     * Clears only the plan; inputs and any error remain.
     */
    fun clearPlan() = _uiState.update { it.copy(plan = null) }
}
