/*
 * A serializable data class wrapping one chargerId string; equality compares that string.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
data class ChargerDetailRoute(val chargerId: String)
