/*
 * Five public admin fetchers each pass a fixed section name to one reified helper, along with
 * whichever of search text and status filter that section accepts and null for the rest. The
 * helper sends the request through the client's executeGet under a key built from all three
 * arguments. It hands errors back to the caller unchanged.
 */
package com.example.data.repository

import com.example.data.model.AdminBooking
import com.example.data.model.AdminCharger
import com.example.data.model.AdminReview
import com.example.data.model.AdminSupportItem
import com.example.data.model.AdminUser
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.serializer

// Admin listing fetches: each one requests a section from the API, unwraps the returned
// JSON array and decodes each entry, skipping entries that fail to decode.
class PakEvRepository(private val api: PakEvApiClient) {

    // ---- Admin APIs ----
    suspend fun adminChargers(q: String? = null, status: String? = null) =
        adminList<AdminCharger>("chargers", q, status)

    suspend fun adminUsers(q: String? = null) =
        adminList<AdminUser>("users", q, null)

    suspend fun adminBookings(status: String? = null) =
        adminList<AdminBooking>("bookings", null, status)

    suspend fun adminReviews() =
        adminList<AdminReview>("reviews", null, null)

    suspend fun adminSupport(status: String? = null) =
        adminList<AdminSupportItem>("support", null, status)

    /** Generic helper: fetch an admin section → unwrap data → decode to List<T> */
    private suspend inline fun <reified T> adminList(
        section: String, q: String?, status: String?
    ): ApiResult<List<T>> {
        // Null filters print as the text null, so adminChargers() yields admin_chargers|null|null,
        // giving each filter combination its own key.
        val cacheKey = "admin_${section}|$q|$status"
        return when (val res = api.executeGet(cacheKey, true) { api.adminList(section, q, status) }) {
            is ApiResult.Success -> {
                val payload = api.unwrapData(res.data)
                // A payload that is not an array, such as an object, still comes back as a Success
                // holding an empty list.
                val list: List<T> = if (payload is JsonArray) {
                    payload.mapNotNull { el ->
                        runCatching { api.json.decodeFromJsonElement(serializer<T>(), el) }.getOrNull()
                    }
                } else emptyList()
                ApiResult.Success(list)
            }
            is ApiResult.Error -> res
        }
    }

}
