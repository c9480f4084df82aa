package com.example.data.model

import kotlinx.serialization.Serializable

// Data class for trip planning

@Serializable
data class TripPlan(
    val from: TripEnd = TripEnd(),
    val to: TripEnd = TripEnd(),
    val car: TripCar? = null,
    val startPct: Int = 90,
    val totalKm: Int = 0,
    val driveMinutes: Int = 0,
    val chargeMinutes: Int = 0,
    val chargingCost: Int = 0,
    val arrivePct: Int = 0,
    val gap: TripGap? = null,
    val stops: List<TripStop> = emptyList(),
    val corridor: List<TripStopCharger> = emptyList(),
    val line: List<List<Double>> = emptyList()
)
