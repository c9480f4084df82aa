/*
 * Serializable request body for a partial charger update; every field is optional and defaults to
 * null, so callers set only what changes.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * With default Json settings, fields left at null are omitted when encoding, and missing keys
 * decode to null.
 */
@Serializable
data class PatchChargerRequest(
    val price: Double? = null,
    val solarPrice: Double? = null,
    val openFrom: String? = null,
    val openTo: String? = null,
    val connectors: List<String>? = null,
    val powerKw: Double? = null,
    val paymentMethods: List<String>? = null,
    val title: String? = null,
    val description: String? = null,
    val amenities: List<String>? = null,
    val isAvailable: Boolean? = null,
    val paused: Boolean? = null
)
