/*
 * Holds the full spec sheet for one vehicle as a serializable model. Every field has a default, so
 * JSON that lacks keys still decodes. Numbers that may arrive in loose forms stay as JsonElement,
 * and priceNumber reduces the price fields to one Long.
 */
package com.example.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Full spec sheet for a single model. Numeric fields that may not be plain
 * numbers are kept as JsonElement.
 */
@Serializable
data class EvDetail(
    val slug: String = "",
    val name: String = "",
    val brand: String? = null,
    val model: String? = null,
    val type: String? = null,

    val image: String? = null,
    val tagline: String? = null,
    val url: String? = null,

    val priceFromPkr: Long? = null,
    val priceToPkr: Long? = null,
    val priceNote: String? = null,
    val priceFrom: JsonElement? = null,
    val price: JsonElement? = null,

    val rangeKm: JsonElement? = null,
    val rangeCycle: String? = null,
    val realWorldKm: Int? = null,
    val rangeText: String? = null,
    val range: JsonElement? = null,

    val batteryKwh: JsonElement? = null,
    val dcKw: JsonElement? = null,
    val acKw: JsonElement? = null,
    val plug: String? = null,
    val seats: Int? = null,
    val seller: String? = null,

    val powerKw: JsonElement? = null,
    val powerHp: JsonElement? = null,
    val torqueNm: JsonElement? = null,
    val drive: String? = null,
    val zeroTo100: JsonElement? = null,
    val topKmh: JsonElement? = null,
    val chargeTime: String? = null,
    val dcNote: String? = null,
    val warranty: String? = null,
    val motor: String? = null,

    val imageCredit: String? = null,

    val variants: List<EvVariant> = emptyList(),
    val specs: JsonObject? = null,

    val review: String? = null,
    val good: List<String> = emptyList(),
    val watch: List<String> = emptyList(),
    val sources: List<JsonElement> = emptyList()
) {
    // priceFromPkr first, then the first numeric primitive of priceFrom / price.
    fun priceNumber(): Long? {
        // An explicit priceFromPkr always wins, so 5000000 is returned even when priceFrom or
        // price also hold numbers.
        priceFromPkr?.let { return it }
        // priceFrom is checked before price, and a null element or an object or array is skipped.
        for (element in listOf(priceFrom, price)) {
            if (element is JsonPrimitive) {
                // Whole-number content is read as a Long first, so large prices are not rounded by
                // passing through Double.
                element.longOrNull?.let { return it }
                // A fractional value is truncated toward zero, so 4599999.9 gives 4599999.
                element.doubleOrNull?.let { return it.toLong() }
            }
        }
        // Reached when no field is numeric, for example when price is an object or non-numeric
        // text.
        return null
    }
}
