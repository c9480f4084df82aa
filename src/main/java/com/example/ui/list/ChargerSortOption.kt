/*
 * A fixed set of four sort choices, each pairing a key for the API with a label shown to the user.
 */
package com.example.ui.list

/**
 * List sort options: [apiValue] is the sort key sent to the API,
 * [label] the text shown to the user.
 */
enum class ChargerSortOption(val apiValue: String, val label: String) {
    /**
     * entries and values() list options in this declaration order, so NEAREST comes first.
     */
    NEAREST(apiValue = "distance", label = "Nearest"),
    CHEAPEST(apiValue = "price", label = "Cheapest"),
    BEST_RATED(apiValue = "rating", label = "Best rated"),
    MOST_POWERFUL(apiValue = "power", label = "Most powerful"),
}
