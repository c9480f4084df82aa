/*
 * Serializable labelled latitude/longitude pair; defaults let decoding accept missing fields.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TripEnd(
    val label: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0
)
