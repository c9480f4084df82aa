/*
 * Serializable named place the trip planner knows, with its coordinates.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TripPlace(
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0
)
