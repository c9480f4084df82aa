/*
 * Serializable charger on a planned trip (a stop or one near the route); every field has a default.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TripStopCharger(
    val id: String = "",
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val powerKw: Double = 0.0
)
