/*
 * Pairs a display label with an optional maximum price, maxPkr, used as a list filter.
 */
package com.example.ui.evs

data class MaxPriceOption(val label: String, val maxPkr: Long?)
