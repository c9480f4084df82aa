/*
 * Text formats shared by the screens: rupee amounts, EV prices in lakh and crore, charger rates,
 * distances and the charging-speed label.
 */
package com.example.ui.components

import com.example.data.model.ChargerPrice
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Whole rupees with thousands separators, e.g. 35000 gives "Rs 35,000". */
fun formatPkrLong(amount: Int): String = "Rs " + String.format(Locale.US, "%,d", amount)

/** Rounds to whole rupees, e.g. 2640.4 gives "Rs 2,640". */
fun formatPkrNumber(amount: Double): String =
    "Rs " + String.format(Locale.US, "%,d", amount.roundToLong())

/**
 * A car price in the style of the price filters: "Rs 15 lakh" from one lakh up, "Rs 1.2 cr" from
 * one crore up, plain rupees below. With no number the fallback text is shown, and with neither
 * a fixed placeholder.
 */
fun formatEvPrice(pkr: Long?, fallbackText: String?): String = when {
    pkr == null -> fallbackText?.takeIf { it.isNotBlank() } ?: "Price not listed"
    pkr >= 10_000_000L -> "Rs ${decimals(pkr / 10_000_000.0)} cr"
    pkr >= 100_000L -> "Rs ${decimals(pkr / 100_000.0)} lakh"
    else -> "Rs " + String.format(Locale.US, "%,d", pkr)
}

/** A charging rate such as "Rs 45/kWh"; null gives "Price not listed". */
fun formatChargerPrice(price: ChargerPrice?): String {
    if (price == null) return "Price not listed"
    val currency = if (price.currency.equals("PKR", ignoreCase = true)) "Rs" else price.currency
    return "$currency ${decimals(price.amount)}/${price.per}"
}

/** Metres below 1 km, else km with one decimal; null (no distance known) gives null. */
fun formatDistanceKm(km: Double?): String? = when {
    km == null -> null
    km < 1.0 -> "${(km * 1000).roundToInt()} m"
    else -> String.format(Locale.US, "%.1f km", km)
}

/**
 * The speed class and power, e.g. "Rapid · 60 kW"; either part alone when the other is missing,
 * and "Speed unknown" when both are.
 */
fun speedLabel(speed: String?, powerKw: Double?): String {
    val parts = listOfNotNull(
        speed?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() },
        powerKw?.takeIf { it > 0 }?.let { "${decimals(it)} kW" },
    )
    return if (parts.isEmpty()) "Speed unknown" else parts.joinToString(" · ")
}

// Up to two decimals with trailing zeros dropped: 1.2 gives "1.2", 15.0 gives "15".
private fun decimals(value: Double): String =
    String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
