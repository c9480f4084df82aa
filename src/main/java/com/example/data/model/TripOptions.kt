/*
 * Serializable trip settings whose defaults let decoded input omit any field.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TripOptions(
    val cars: List<TripCar> = emptyList(),
    val places: List<TripPlace> = emptyList(),
    val petrolRs: Int = 312,
)
