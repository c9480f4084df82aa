/*
 * Models one EV listing decoded with kotlinx.serialization, where price and range values may
 * arrive as JSON numbers, strings or null. The helper methods turn these loose fields into usable
 * values: priceNumber and rangeKmInt try fixed lists of fields in priority order and return the
 * first that parses, while priceTextFallback supplies display text when no number is found.
 */
package com.example.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * One EV card.
 *
 * Price and range fields are typed as JsonElement so they can be
 * number | string | null. Use the helpers at the bottom of this class
 * to read them.
 */
@Serializable
data class EvSummary(
    val slug: String = "",
    val name: String = "",
    val brand: String? = null,
    val model: String? = null,
    val type: String? = null,
    val image: String? = null,
    /** Minimum price in PKR; preferred over the raw price fields. */
    val priceFromPkr: Long? = null,
    /** Maximum price in PKR. */
    val priceToPkr: Long? = null,
    /** Free-text price note. May be null. */
    val priceNote: String? = null,
    /** Raw price fields, each a number or a string. */
    val priceFrom: JsonElement? = null,
    val price: JsonElement? = null,
    val priceMin: JsonElement? = null,
    val pricePkr: JsonElement? = null,
    /** Range in km. */
    val rangeKm: JsonElement? = null,
    val rangeCycle: String? = null,
    val realWorldKm: Int? = null,
    /** Alternative range field, checked after rangeKm. */
    val range: JsonElement? = null,
    val batteryKwh: JsonElement? = null,
    val powerKw: JsonElement? = null,
    val dcKw: JsonElement? = null,
    val acKw: JsonElement? = null,
    val plug: String? = null,
    val seats: Int? = null,
    val tagline: String? = null,
    val summary: String? = null,
    val url: String? = null
) {
    /** Parses the price as an integer PKR if possible, else null. */
    fun priceNumber(): Long? {
        // A typed PKR minimum wins outright, even when raw price fields are also present.
        priceFromPkr?.let { return it }
        // Fields are tried in this fixed order, and the first one that parses as a number is
        // returned.
        for (el in listOf(priceFrom, price, priceMin, pricePkr)) {
            if (el is JsonPrimitive) {
                // longOrNull reads the primitive's content, so a quoted "2500000" parses as well
                // as a bare number.
                el.longOrNull?.let { return it }
                // Decimal forms reach this step and are truncated toward zero, so 2499999.9 gives
                // 2499999.
                el.doubleOrNull?.let { return it.toLong() }
            }
        }
        return null
    }

    /** First non-blank string price, for fallback display. */
    fun priceTextFallback(): String? {
        for (el in listOf(priceFrom, price, priceMin, pricePkr)) {
            // Only string primitives qualify, so a numeric price is skipped and a later value such
            // as "On request" can be returned.
            if (el is JsonPrimitive && el.isString && el.content.isNotBlank()) return el.content
        }
        return null
    }

    /** Numeric range in km from rangeKm or range, else null. */
    fun rangeKmInt(): Int? {
        for (el in listOf(rangeKm, range)) {
            if (el is JsonPrimitive) {
                // An integer such as 420 returns here, while 420.7 fails this step and becomes 420
                // on the next line.
                el.longOrNull?.let { return it.toInt() }
                el.doubleOrNull?.let { return it.toInt() }
            }
        }
        return null
    }
}
