/*
 * Serializable city record; defaults let decoding succeed when the JSON omits any field.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CityInfo(
    val name: String = "",
    val chargers: Int = 0,
    val lat: Double = 30.3753,
    val lng: Double = 69.3451
)
