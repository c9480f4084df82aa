/*
 * Serializable charger opening hours; defaults let decoding succeed when keys are absent.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChargerHours(
    val open24h: Boolean = false,
    val from: String? = null,
    val to: String? = null,
    val text: String = ""
)
