/*
 * Turns raw JSON results from PakEvApiClient into typed watch, slot and booking models. Each read
 * calls executeGet with a key string, unwraps the payload with unwrapData, and decodes it element
 * by element only when it is a JSON array. Booking creation uses executeMutation and must decode a
 * single object. Errors from the client are returned unchanged.
 */
package com.example.data.repository

import com.example.data.model.BookedSlot
import com.example.data.model.BookingItem
import com.example.data.model.CreateBookingRequest
import com.example.data.model.WatchEntry
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Holds no state of its own; networking, the shared json instance and payload unwrapping all come
 * from api.
 */
class PakEvRepository(private val api: PakEvApiClient) {

    // Entries that fail to decode are skipped rather than failing the whole list.
    suspend fun getMyWatches(forceRefresh: Boolean = false): ApiResult<List<WatchEntry>> =
        when (val raw = api.executeGet("me_watches", forceRefresh) { api.service.getMyWatches() }) {
            is ApiResult.Success -> {
                val items = api.unwrapData(raw.data)
                ApiResult.Success(
                    if (items is JsonArray) items.mapNotNull {
                        runCatching { api.json.decodeFromJsonElement(WatchEntry.serializer(), it) }.getOrNull()
                    } else emptyList()
                )
            }
            is ApiResult.Error -> raw
        }

    // ── Bookings / slots ──────────────────────────────────────────────────────

    suspend fun getChargerSlots(chargerId: String): ApiResult<List<BookedSlot>> =
        when (val raw = api.executeGet("slots|$chargerId", forceRefresh = true) { api.service.getChargerSlots(chargerId) }) {
            is ApiResult.Success -> {
                // Slots always pass forceRefresh = true, and the key embeds chargerId, so charger
                // "c1" uses "slots|c1".
                val items = api.unwrapData(raw.data)
                ApiResult.Success(
                    if (items is JsonArray) items.mapNotNull {
                        runCatching { api.json.decodeFromJsonElement(BookedSlot.serializer(), it) }.getOrNull()
                    } else emptyList()
                )
            }
            is ApiResult.Error -> raw
        }

    suspend fun createBooking(request: CreateBookingRequest): ApiResult<BookingItem> =
        when (val raw = api.executeMutation { api.service.createBooking(request) }) {
            is ApiResult.Success -> {
                // Any exception from unwrapping or decoding becomes null here instead of
                // propagating.
                val item = runCatching {
                    api.json.decodeFromJsonElement(BookingItem.serializer(), api.unwrapData(raw.data))
                }.getOrNull()
                // A request that succeeded but has an unreadable body still comes back as Error,
                // told apart only by this message.
                item?.let { ApiResult.Success(it) }
                    ?: ApiResult.Error("Booking submitted, but could not read details.")
            }
            is ApiResult.Error -> raw
        }

    /**
     * Each role gets its own key: asHost = true uses "me_bookings_host", otherwise
     * "me_bookings_driver".
     */
    suspend fun getMyBookings(asHost: Boolean = false, forceRefresh: Boolean = false): ApiResult<List<BookingItem>> =
        when (val raw = api.executeGet(if (asHost) "me_bookings_host" else "me_bookings_driver", forceRefresh) {
            api.service.getMyBookings(if (asHost) "host" else null)
        }) {
            is ApiResult.Success -> {
                // An empty array and a non-array payload both yield an empty Success list.
                val items = api.unwrapData(raw.data)
                ApiResult.Success(
                    if (items is JsonArray) items.mapNotNull {
                        runCatching { api.json.decodeFromJsonElement(BookingItem.serializer(), it) }.getOrNull()
                    } else emptyList()
                )
            }
            is ApiResult.Error -> raw
        }

}
