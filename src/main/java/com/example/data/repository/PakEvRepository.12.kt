/*
 * Calls the admin endpoints on the API client and turns their raw JSON responses into typed
 * ApiResult values. Each method runs its request through executeGet or executeMutation. A Success
 * is then mapped either to Unit or to a decoded AdminSupportThread, and an Error is passed back
 * unchanged. If decoding fails after a successful call, the method returns an Error with a message
 * meant for the user.
 */
package com.example.data.repository

import com.example.data.model.AdminActionRequest
import com.example.data.model.AdminReplyRequest
import com.example.data.model.AdminStatusRequest
import com.example.data.model.AdminSupportThread
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

class PakEvRepository(private val api: PakEvApiClient) {

    // Decodes a (possibly wrapped) JSON array, skipping items that fail to decode.
    private inline fun <reified T> decodeFlexibleList(element: JsonElement): List<T> {
        val unwrapped = api.unwrapData(element)
        // After unwrapping, anything other than an array, such as an object or null, gives an
        // empty list rather than an error.
        return when (unwrapped) {
            is JsonArray -> unwrapped.mapNotNull { item ->
                runCatching { api.json.decodeFromJsonElement(serializer<T>(), item) }.getOrNull()
            }
            else -> emptyList()
        }
    }

    /**
     * The body of a successful action response is thrown away, so callers only learn whether the
     * action succeeded.
     */
    suspend fun adminAction(section: String, id: String, action: String): ApiResult<Unit> {
        return when (val res = api.executeMutation { api.service.adminAction(section, id, AdminActionRequest(action)) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> res
        }
    }

    // --- Admin support ---

    suspend fun adminSupportThread(id: String): ApiResult<AdminSupportThread> {
        // The cache key is built from the thread id, so each thread has its own entry, and
        // bypassCache is always true here.
        return when (val res = api.executeGet("admin_support_$id", bypassCache = true) { api.service.adminSupportThread(id) }) {
            is ApiResult.Success -> runCatching {
                api.json.decodeFromJsonElement(AdminSupportThread.serializer(), api.unwrapData(res.data))
            }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error("Could not open this conversation.") },
            )
            is ApiResult.Error -> res
        }
    }

    suspend fun adminSupportReply(id: String, body: String): ApiResult<AdminSupportThread> {
        // The reply text is trimmed before it is sent.
        return when (val res = api.executeMutation { api.service.adminSupportReply(id, AdminReplyRequest(body.trim())) }) {
            is ApiResult.Success -> runCatching {
                // A decode failure here comes after the reply was already sent, so a caller that
                // retries on this Error would post the reply twice.
                api.json.decodeFromJsonElement(AdminSupportThread.serializer(), api.unwrapData(res.data))
            }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error("Sent, but could not refresh the conversation.") },
            )
            is ApiResult.Error -> res
        }
    }

    /**
     * The status string is sent exactly as given, and only success or the passed-through Error
     * comes back.
     */
    suspend fun adminSupportStatus(id: String, status: String): ApiResult<Unit> {
        return when (val res = api.executeMutation { api.service.adminSupportStatus(id, AdminStatusRequest(status)) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> res
        }
    }

}
