/*
 * The map's filter chips, each with the label its chip shows. MapViewModel turns the selected ones
 * into the charger request.
 */
package com.example.ui.map

enum class MapFilterChip(val label: String) {
    FREE_NOW("Free now"),
    FAST_ABOVE("Fast & above"),
    CCS2("CCS2"),
    PUBLIC_STATIONS("Public stations"),
    HOST_CHARGERS("Host chargers"),
}
