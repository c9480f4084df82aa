/*
 * Wraps the API client's calls for bookings, reviews and the caller's own chargers, and returns an
 * ApiResult for each. Writes go through executeMutation and the charger list read goes through
 * executeGet. On success, a method either drops the response body and reports Unit, or unwraps it
 * with unwrapData and decodes Charger values with the client's json instance. Errors from the
 * client are passed back unchanged.
 */
package com.example.data.repository

import com.example.data.model.BookingActionRequest
import com.example.data.model.Charger
import com.example.data.model.CreateChargerRequest
import com.example.data.model.CreateReviewRequest
import com.example.data.model.PatchChargerRequest
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import kotlinx.serialization.json.JsonArray

class PakEvRepository(
    private val api: PakEvApiClient
) {

    suspend fun updateBookingAction(bookingId: String, action: String): ApiResult<Unit> {
        // Only success or failure matters here: the response body is discarded and an Error is
        // returned as it is.
        return when (val r = api.executeMutation { api.service.updateBooking(bookingId, BookingActionRequest(action)) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> r
        }
    }

    suspend fun createReview(bookingId: String, rating: Int, comment: String): ApiResult<Unit> {
        return when (val r = api.executeMutation {
            // The comment is trimmed before sending, so leading or trailing whitespace never
            // reaches the service.
            api.service.createReview(
                CreateReviewRequest(
                    bookingId = bookingId,
                    rating = rating,
                    comment = comment.trim()
                )
            )
        }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> r
        }
    }

    suspend fun getMyChargers(forceRefresh: Boolean = false): ApiResult<List<Charger>> {
        // The "me_chargers" key and the forceRefresh flag are handed to executeGet along with the
        // request.
        return when (val r = api.executeGet("me_chargers", forceRefresh) { api.service.getMyChargers() }) {
            is ApiResult.Success -> {
                val el = api.unwrapData(r.data)
                // Entries that fail to decode are skipped.
                val list = if (el is JsonArray) {
                    el.mapNotNull { item ->
                        runCatching { api.json.decodeFromJsonElement(Charger.serializer(), item) }.getOrNull()
                    }
                } else emptyList()
                ApiResult.Success(list)
            }
            is ApiResult.Error -> r
        }
    }

    suspend fun createMyCharger(request: CreateChargerRequest): ApiResult<Charger> {
        return when (val r = api.executeMutation { api.service.createMyCharger(request) }) {
            is ApiResult.Success -> {
                // If the response can't be decoded, fall back to a charger carrying only the requested title.
                val ch = runCatching {
                    api.json.decodeFromJsonElement(Charger.serializer(), api.unwrapData(r.data))
                }.getOrElse {
                    // Every field other than title takes its constructor default.
                    Charger(
                        title = request.title
                    )
                }
                ApiResult.Success(ch)
            }
            is ApiResult.Error -> r
        }
    }

    suspend fun updateMyCharger(chargerId: String, request: PatchChargerRequest): ApiResult<Unit> {
        // As with bookings, the patch response is reduced to Unit.
        return when (val r = api.executeMutation { api.service.updateMyCharger(chargerId, request) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> r
        }
    }
}
