/*
 * Serializable pair of integer bounds, fromKm and toKm, each defaulting to zero.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TripGap(val fromKm: Int = 0, val toKm: Int = 0)
