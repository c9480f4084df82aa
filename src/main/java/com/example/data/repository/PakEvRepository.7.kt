/*
 * Wraps the API client so profile, alert and watch calls each return an ApiResult holding typed
 * data or Unit. Every call goes through executeGet or executeMutation with a string key, then the
 * repository unwraps the data payload and decodes it with the client's Json. Errors from the
 * client pass through unchanged.
 */
package com.example.data.repository

import com.example.data.model.AlertItem
import com.example.data.model.UpdateProfileRequest
import com.example.data.model.UserProfile
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement

class PakEvRepository(
    private val baseUrl: String = PakEvConstants.API_BASE_URL_DEBUG,
    val sessionStore: SessionStore = SessionStore(),
) {
    /**
     * The client gets the same sessionStore instance the repository exposes publicly, so both see
     * the same session state.
     */
    private val api = PakEvApiClient(baseUrl, sessionStore)

    // --- Profile ---

    suspend fun updateMe(name: String?, phone: String?): ApiResult<UserProfile> {
        val r = api.executeMutation("me") {
            api.service.updateMe(UpdateProfileRequest(name = name?.trim(), phone = phone?.trim()))
        }
        return when (r) {
            is ApiResult.Success -> {
                // Any exception from unwrapping or decoding becomes null here instead of
                // propagating.
                val parsed = runCatching {
                    api.json.decodeFromJsonElement<UserProfile>(api.unwrapData(r.data))
                }.getOrNull()
                // Fall back to a fresh profile fetch when the response body can't be parsed
                if (parsed != null) ApiResult.Success(parsed) else getMe(forceRefresh = true)
            }

            is ApiResult.Error -> r
        }
    }

    // --- Alerts
    suspend fun getAlerts(forceRefresh: Boolean = false): ApiResult<List<AlertItem>> {
        val r = api.executeGet("me_alerts", forceRefresh) { api.service.getMyAlerts() }
        return when (r) {
            is ApiResult.Success -> {
                val el = api.unwrapData(r.data)
                // A payload that is not an array yields an empty list, and items that fail to
                // decode are dropped. For example, a three-item array with one malformed entry
                // returns two alerts.
                val list = if (el is JsonArray) el.mapNotNull { item ->
                    runCatching { api.json.decodeFromJsonElement<AlertItem>(item) }.getOrNull()
                } else emptyList()
                ApiResult.Success(list)
            }

            is ApiResult.Error -> r
        }
    }

    suspend fun markAlertsRead(): ApiResult<Unit> {
        // Uses the same "me" key as updateMe, and the response body is discarded.
        val r = api.executeMutation("me") { api.service.markAlertsRead() }
        return when (r) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> r
        }
    }

    // --- Watches ---

    suspend fun watchCharger(chargerId: String): ApiResult<Unit> {
        // Watch and unwatch share the "me_watches" key and report only success or error.
        val r = api.executeMutation("me_watches") { api.service.watchCharger(chargerId) }
        return when (r) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> r
        }
    }

    suspend fun unwatchCharger(chargerId: String): ApiResult<Unit> {
        val r = api.executeMutation("me_watches") { api.service.unwatchCharger(chargerId) }
        return when (r) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> r
        }
    }
}
