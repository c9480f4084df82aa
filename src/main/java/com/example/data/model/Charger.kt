/*
 * Describes a charger as a serializable record in which every field has a default, so payloads
 * that leave fields out still decode, and both price fields go through a custom serializer.
 * Computed properties merge overlapping fields into one display name, type, host flag and approval
 * state.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Charger(
    val id: String = "",
    val name: String = "",
    val title: String? = null,
    val type: String = "public",
    val kind: String? = null,
    val city: String = "",
    val address: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val distanceKm: Double? = null,
    val connectors: List<String> = emptyList(),
    val powerKw: Double? = null,
    val speed: String? = null,
    @Serializable(with = FlexiblePriceSerializer::class)
    val price: ChargerPrice? = null,
    @Serializable(with = FlexiblePriceSerializer::class)
    val solarPrice: ChargerPrice? = null,
    val hours: ChargerHours? = null,
    val openFrom: String? = null,
    val openTo: String? = null,
    val status: String = "unknown",
    val bookable: Boolean = false,
    val paymentOptions: List<PaymentOption> = emptyList(),
    val paymentMethods: List<String> = emptyList(),
    val operator: String? = null,
    val source: String? = null,
    val rating: Double? = null,
    val reviewCount: Int = 0,
    val url: String? = null,
    val directionsUrl: String? = null,
    val isAvailable: Boolean? = null,
    val paused: Boolean? = null,
    val approved: Boolean? = null,
    val approvalStatus: String? = null,
    val description: String? = null,
    val amenities: List<String> = emptyList(),
) {
    /**
     * Falls back from name to title to "EV Charger"; a blank title is turned into null so it falls
     * through too, e.g. name "" with title " " gives "EV Charger".
     */
    val displayName: String
        get() = name.ifBlank { title?.ifBlank { null } ?: "EV Charger" }

    /**
     * A non-null kind wins even when it is blank.
     */
    val effectiveType: String
        get() = kind ?: type

    /**
     * Case-insensitive, so kind "Home" marks a host charger even when type is "public".
     */
    val isHostCharger: Boolean
        get() = effectiveType.equals("home", ignoreCase = true) ||
            effectiveType.equals("business", ignoreCase = true)

    /**
     * Any one signal is enough; approved being null does not count, only an explicit false.
     */
    val isPendingApproval: Boolean
        get() = approvalStatus.equals("pending", ignoreCase = true) ||
            status.equals("pending", ignoreCase = true) ||
            approved == false
}
