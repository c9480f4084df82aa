/*
 * Holds one booking record for kotlinx.serialization; every field has a default, so JSON that
 * leaves out any key still decodes.
 */
package com.example.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * hostEarns stays a raw JsonElement, so its shape is never checked during decoding and readers
 * must inspect it themselves.
 */
@Serializable
data class BookingItem(
    val id: String = "",
    val status: String = "pending",
    val startAt: String = "",
    val endAt: String = "",
    val estKwh: Double? = null,
    val estimatedCost: BookingCost? = null,
    val payWith: BookingPayWith? = null,
    val paymentStatus: String? = null,
    val charger: BookingChargerRef? = null,
    val host: BookingPersonRef? = null,
    val driver: BookingPersonRef? = null,
    val hostEarns: JsonElement? = null,
    val actions: List<String> = emptyList(),
    val canCancel: Boolean = false,
    val canReview: Boolean = false
)
