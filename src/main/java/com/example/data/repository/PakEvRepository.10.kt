/*
 * Turns raw JSON responses from PakEvApiClient into typed models for the host's reviews, the trip
 * planner and the admin dashboard. Each method sends its call through executeGet or
 * executeMutation, strips the response envelope with unwrapData and decodes with api.json. Errors
 * from the client are passed back unchanged, while decoding failures become an ApiResult.Error
 * with a fixed message.
 */
package com.example.data.repository

import com.example.data.model.AdminOverview
import com.example.data.model.HostReviewItem
import com.example.data.model.ReplyReviewRequest
import com.example.data.model.TripOptions
import com.example.data.model.TripPlan
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import kotlinx.serialization.json.JsonArray

// Suspend requests for the host's reviews, review replies, the trip planner and the admin dashboard.
class PakEvRepository(private val api: PakEvApiClient) {

    /**
     * The caller's forceRefresh goes to executeGet with the fixed key "me_reviews", whereas
     * planTrip and adminOverview always pass true.
     */
    suspend fun getMyReviews(forceRefresh: Boolean): ApiResult<List<HostReviewItem>> =
        when (val result = api.executeGet("me_reviews", forceRefresh) { api.service.getMyReviews() }) {
            is ApiResult.Success -> {
                val element = api.unwrapData(result.data)
                // Entries that fail to decode are skipped; a non-array payload yields an empty list.
                val list = if (element is JsonArray) {
                    element.mapNotNull { item ->
                        runCatching { api.json.decodeFromJsonElement(HostReviewItem.serializer(), item) }.getOrNull()
                    }
                } else {
                    emptyList()
                }
                ApiResult.Success(list)
            }
            is ApiResult.Error -> result
        }

    /**
     * The reply is trimmed before sending, and the response body is dropped so that success
     * carries only Unit.
     */
    suspend fun replyToReview(reviewId: String, reply: String): ApiResult<Unit> =
        when (val result = api.executeMutation { api.service.replyToReview(reviewId, ReplyReviewRequest(reply.trim())) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> result
        }

    /**
     * Calls getPlan with no arguments, the same endpoint planTrip calls with parameters, and
     * passes no refresh flag.
     */
    suspend fun tripOptions(): ApiResult<TripOptions> =
        when (val result = api.executeGet("trip_options") { api.service.getPlan() }) {
            is ApiResult.Success -> runCatching { api.json.decodeFromJsonElement(TripOptions.serializer(), api.unwrapData(result.data)) }
                .fold({ ApiResult.Success(it) }, { ApiResult.Error("Could not load the planner.") })
            is ApiResult.Error -> result
        }

    suspend fun planTrip(
        from: String,
        to: String,
        carId: String,
        soc: Int,
    ): ApiResult<TripPlan> {
        // The key joins all four inputs with '|', so from "A", to "B", carId "c1" and soc 80 give
        // "trip|A|B|c1|80" and each query gets its own key.
        val result = api.executeGet(
            "trip|$from|$to|$carId|$soc",
            true,
        ) { api.service.getPlan(from, to, carId, soc) }
        return when (result) {
            is ApiResult.Success -> runCatching {
                api.json.decodeFromJsonElement(TripPlan.serializer(), api.unwrapData(result.data))
            }.fold({ ApiResult.Success(it) }, { ApiResult.Error("Could not read the trip plan.") })
            is ApiResult.Error -> result
        }
    }

    /**
     * As in the other decoders, the thrown exception is discarded and only the fixed message
     * reaches the caller.
     */
    suspend fun adminOverview(): ApiResult<AdminOverview> =
        when (val result = api.executeGet("admin_overview", true) { api.service.adminOverview() }) {
            is ApiResult.Success -> runCatching {
                api.json.decodeFromJsonElement(AdminOverview.serializer(), api.unwrapData(result.data))
            }.fold({ ApiResult.Success(it) }, { ApiResult.Error("Could not read the dashboard.") })
            is ApiResult.Error -> result
        }

}
