/*
 * Holds one saved charger entry; every constructor parameter has a default, so
 * kotlinx.serialization can decode input that omits any of its keys.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * A saved charger entry.
 *
 * The resolved properties prefer the values of the nested [charger] and fall
 * back to the flat top-level fields, then to fixed defaults.
 */
@Serializable
data class WatchEntry(
    val id: String = "",
    val chargerId: String? = null,
    val name: String? = null,
    val city: String? = null,
    val address: String? = null,
    val status: String? = null,
    val powerKw: Double? = null,
    val speed: String? = null,
    val charger: Charger? = null,
) {
    /**
     * Never null: with neither a nested charger id nor chargerId, the entry's own id is used.
     */
    val resolvedChargerId: String get() = charger?.id ?: chargerId ?: id
    val resolvedName: String get() = charger?.displayName ?: name ?: "Saved charger"
    val resolvedCity: String get() = charger?.city ?: city ?: ""
    /**
     * For example, an entry with charger and status both null reports "unknown".
     */
    val resolvedStatus: String get() = charger?.status ?: status ?: "unknown"
}
