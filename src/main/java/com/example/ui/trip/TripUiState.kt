/*
 * Immutable trip-screen snapshot that TripViewModel replaces whole on each change.
 */
package com.example.ui.trip

import com.example.data.model.TripOptions
import com.example.data.model.TripPlan

/**
 * carId stays null until setCar or a loaded car list fills it; setSoc clamps soc to 10..100.
 */
data class TripUiState(
    val options: TripOptions = TripOptions(),
    val from: String = "Lahore",
    val to: String = "Islamabad",
    val carId: String? = null,
    val soc: Int = 90,
    val planning: Boolean = false,
    val plan: TripPlan? = null,
    val error: String? = null,
    /** User's location when they tap "My location"; from becomes coords string for the API. */
    val userLat: Double? = null,
    val userLng: Double? = null,
)
