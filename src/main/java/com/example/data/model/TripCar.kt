/*
 * Serializable car record; every property has a default, so decoding accepts input with missing
 * fields.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TripCar(
    val id: String = "",
    val name: String = "",
    val batteryKwh: Double = 0.0,
    val rangeKm: Int = 0,
    val dcKw: Double = 0.0,
    val acKw: Double = 0.0,
    val connector: String = ""
)
