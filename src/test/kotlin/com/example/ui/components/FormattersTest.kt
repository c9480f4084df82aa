/*
 * Plain JUnit checks, with no Android runtime, of the UI text formatters for rupee amounts,
 * vehicle prices, charger rates, distances and speed labels.
 */
package com.example.ui.components

import com.example.data.model.ChargerPrice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormattersTest {

    @Test
    fun rupeeAmountsAreGroupedWholeRupees() {
        assertEquals("Rs 35,000", formatPkrLong(35000))
        assertEquals("Rs 0", formatPkrLong(0))
        // 2639.6 rounds to 2640 and is grouped as 2,640.
        assertEquals("Rs 2,640", formatPkrNumber(2639.6))
    }

    @Test
    fun evPriceUsesLakhAndCroreAndFallsBackToText() {
        assertEquals("Rs 99,999", formatEvPrice(99_999, null))
        assertEquals("Rs 1 lakh", formatEvPrice(100_000, null))
        // 8,550,000 / 100,000 = 85.5, so the amount is shown in lakh.
        assertEquals("Rs 85.5 lakh", formatEvPrice(8_550_000, null))
        assertEquals("Rs 99 lakh", formatEvPrice(9_900_000, null))
        // 10,000,000 is the first amount that is shown in crore.
        assertEquals("Rs 1 cr", formatEvPrice(10_000_000, null))
        // A numeric price is used instead of the text fallback.
        assertEquals("Rs 1.2 cr", formatEvPrice(12_000_000, "On request"))
        assertEquals("On request", formatEvPrice(null, "On request"))
        // Blank text counts as no text.
        assertEquals("Price not listed", formatEvPrice(null, " "))
    }

    @Test
    fun chargerPriceShowsRateAndUnitOrNoPrice() {
        assertEquals("Rs 45/kWh", formatChargerPrice(ChargerPrice(45.0)))
        assertEquals("Rs 50.5/hour", formatChargerPrice(ChargerPrice(50.5, per = "hour")))
        assertEquals("Price not listed", formatChargerPrice(null))
    }

    @Test
    fun distanceIsMetresBelowOneKmAndNullWhenUnknown() {
        assertNull(formatDistanceKm(null))
        // 0.85 km is below one km, so it is shown as 850 metres.
        assertEquals("850 m", formatDistanceKm(0.85))
        assertEquals("1.0 km", formatDistanceKm(1.0))
        assertEquals("12.3 km", formatDistanceKm(12.34))
    }

    @Test
    fun speedLabelJoinsClassAndPowerAndCoversMissingParts() {
        assertEquals("Rapid · 60 kW", speedLabel("rapid", 60.0))
        assertEquals("Fast", speedLabel("fast", null))
        assertEquals("7.4 kW", speedLabel(null, 7.4))
        // A blank class with no power gives the fallback label.
        assertEquals("Speed unknown", speedLabel(" ", null))
    }
}
