/*
 * Holds the full record for one charger as decoded by kotlinx.serialization, with a default for
 * every field so absent keys still decode. Two price fields use a custom serializer. Derived
 * properties settle the effective type, and toSummary narrows the record into the lighter Charger
 * model.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, a payload missing any key still builds an instance; price
 * and solarPrice go through FlexiblePriceSerializer instead of the generated serializer.
 */
@Serializable
data class ChargerDetail(
    val id: String = "",
    val name: String = "",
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
    @Serializable(with = FlexiblePriceSerializer::class) val price: ChargerPrice? = null,
    @Serializable(with = FlexiblePriceSerializer::class) val solarPrice: ChargerPrice? = null,
    val hours: ChargerHours? = null,
    val status: String = "unknown",
    val bookable: Boolean = false,
    val paymentOptions: List<PaymentOption> = emptyList(),
    val operator: String? = null,
    val source: String? = null,
    val rating: Double? = null,
    val reviewCount: Int = 0,
    val url: String? = null,
    val directionsUrl: String? = null,
    val description: String? = null,
    val amenities: List<String> = emptyList(),
    val hostName: String? = null,
    val hostSinceYear: Int? = null,
    val reviews: List<ChargerReview> = emptyList(),
) {
    /**
     * kind wins whenever it is non-null: type "public" with kind "home" yields "home", while kind
     * null yields "public".
     */
    val effectiveType: String get() = kind ?: type
    /**
     * The match ignores case, so "Home" or "BUSINESS" count; any other value, including the
     * default "public", gives false.
     */
    val isHostCharger: Boolean get() = effectiveType.equals("home", ignoreCase = true) ||
        effectiveType.equals("business", ignoreCase = true)

    /**
     * Copies the shared fields one to one; hostName, hostSinceYear and reviews are not passed, so
     * a summary never carries them.
     */
    fun toSummary() = Charger(
        id = id,
        name = name,
        type = type,
        kind = kind,
        city = city,
        address = address,
        lat = lat,
        lng = lng,
        distanceKm = distanceKm,
        connectors = connectors,
        powerKw = powerKw,
        speed = speed,
        price = price,
        solarPrice = solarPrice,
        hours = hours,
        status = status,
        bookable = bookable,
        paymentOptions = paymentOptions,
        operator = operator,
        source = source,
        rating = rating,
        reviewCount = reviewCount,
        url = url,
        directionsUrl = directionsUrl,
        description = description,
        amenities = amenities,
    )
}
