/*
 * Fixed option lists for cities, connectors, payment methods, amenities and vehicle types, held in
 * one object.
 */
package com.example.data.model

object PakEvConstants {
    val CITIES = listOf(
        "Karachi", "Lahore", "Islamabad", "Rawalpindi", "Peshawar", "Quetta",
        "Multan", "Faisalabad", "Hyderabad", "Sialkot", "Gujranwala", "Abbottabad", "Motorway"
    )

    val CONNECTORS = listOf(
        "Type 2", "CCS2", "GB/T AC", "GB/T DC", "CHAdeMO", "3-pin socket"
    )

    /**
     * Each pair holds a lowercase key first and its display label second.
     */
    val PAYMENT_METHODS = listOf(
        "cash" to "Cash",
        "jazzcash" to "JazzCash",
        "easypaisa" to "Easypaisa",
        "bank" to "Bank transfer",
        "raast" to "Raast",
        "card" to "Card at station"
    )

    /**
     * Same keys and labels as the first four payment methods, without Raast or card.
     */
    val BOOKING_PAYMENT_METHODS = listOf(
        "cash" to "Cash",
        "jazzcash" to "JazzCash",
        "easypaisa" to "Easypaisa",
        "bank" to "Bank transfer"
    )

    val AMENITIES = listOf(
        "Covered parking", "Wi-Fi", "Restroom", "Food nearby", "Waiting area", "24/7 security"
    )

    /**
     * The first entry here is "All", alongside the specific vehicle types.
     */
    val EV_TYPES = listOf(
        "All", "SUV", "Sedan", "Hatchback", "Motorbike", "Scooter", "Rickshaw"
    )
}
