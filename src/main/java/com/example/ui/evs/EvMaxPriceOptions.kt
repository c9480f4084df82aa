/*
 * A fixed list of price-cap filter choices, ordered from no cap upward.
 */
package com.example.ui.evs

/**
 * The first entry has a null cap, which loadEvs passes on unchanged as maxPricePkr.
 */
val EV_MAX_PRICE_OPTIONS = listOf(
    MaxPriceOption("Any price", null),
    MaxPriceOption("≤ Rs 15 lakh", 1_500_000L),
    MaxPriceOption("≤ Rs 40 lakh", 4_000_000L),
    MaxPriceOption("≤ Rs 80 lakh", 8_000_000L),
    MaxPriceOption("≤ Rs 1.2 cr", 12_000_000L),
    MaxPriceOption("≤ Rs 2 cr", 20_000_000L)
)
