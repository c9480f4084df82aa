/*
 * Bundles a charger's location, connectors, power, pricing, payment, hours and amenities into one
 * immutable value for serialization.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Only solarPrice has a default, so decoding accepts input without it; every other property must
 * be present.
 */
@Serializable
data class CreateChargerRequest(
    val title: String,
    val kind: String,
    val city: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val connectors: List<String>,
    val powerKw: Double,
    val pricingMode: String,
    val price: Double,
    val solarPrice: Double? = null,
    val paymentMethods: List<String>,
    val openFrom: String,
    val openTo: String,
    val amenities: List<String>
)
