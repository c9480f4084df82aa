/*
 * Serializable record of one trip stop; every field has a default, so kotlinx.serialization can
 * decode input missing any key.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable data class TripStop(
    val charger: TripStopCharger = TripStopCharger(),
    val atKm: Int = 0,
    val offRouteKm: Double = 0.0,
    val arrivePct: Int = 0,
    val leavePct: Int = 0,
    val kwh: Double = 0.0,
    val minutes: Int = 0,
    val cost: Int? = null
)
