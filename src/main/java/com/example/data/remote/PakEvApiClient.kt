/*
 * Builds one Retrofit service on an OkHttp client that adds a JSON Accept header and the stored
 * bearer token to every request. All calls go through a single retry and error-mapping path. GET
 * calls use executeGet, which serves a per-key in-memory copy for up to a minute before going to
 * the network. Mutations use executeMutation, which drops cached entries by prefix, or all of
 * them, once they succeed. Both delegate to executeWithRetry, which retries a 429 once, clears the
 * session and signals sessionExpiredEvents on a 401, and turns every failure into ApiResult.Error.
 * Callers then unwrap and decode the returned JSON with the shared Json configuration.
 */
package com.example.data.remote

import com.example.data.local.TokenStore
import com.example.data.model.ApiErrorDetail
import com.example.data.model.ApiErrorEnvelope
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Central HTTP layer for PakEV API v1 with authentication, caching, and error mapping.
 */
class PakEvApiClient(
    private val tokenStore: TokenStore,
) {

    /**
     * The Retrofit converter and the decode helpers share this configuration. Unknown keys are
     * skipped, invalid or null values fall back to field defaults, and nulls are left out when
     * encoding.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * The single extra buffer slot lets tryEmit succeed without suspending. With no collector the
     * event is simply dropped, and when the slot is already full further events are dropped too.
     */
    private val _sessionExpiredEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionExpiredEvents: SharedFlow<Unit> = _sessionExpiredEvents.asSharedFlow()

    /**
     * The token is read on every request, so signing in or clearing the session takes effect on
     * the next call without rebuilding the client. A null or blank token sends the request without
     * an Authorization header.
     */
    private val authInterceptor = Interceptor { chain ->
        val token = tokenStore.getToken()
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
        if (!token.isNullOrBlank()) {
            request.header("Authorization", "Bearer $token")
        }
        chain.proceed(request.build())
    }

    /**
     * BASIC logs only the request and response lines with body sizes, not headers or bodies.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * A connect, read or write timeout surfaces as an IOException and is reported as the offline
     * error.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    internal val service: PakEvApiService = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PakEvApiService::class.java)

    /**
     * Holds successful GET payloads with their fetch time, keyed by the caller's cacheKey. Entries
     * do not expire on their own; a stale entry stays until it is overwritten or invalidated.
     */
    private val memoryCache = ConcurrentHashMap<String, CacheEntry>()

    fun getService(): PakEvApiService = service

    fun clearMemoryCache() {
        memoryCache.clear()
    }

    fun invalidateMemoryCachePrefix(prefix: String) {
        // filter copies the matching keys into a list first, so removal never changes the key set
        // while it is being iterated. For example, the prefix "stations" removes both "stations/1"
        // and "stations?page=2".
        memoryCache.keys.filter { it.startsWith(prefix) }.forEach { memoryCache.remove(it) }
    }

    /**
     * With an entry stored at time t, a read at t+59,999 ms is served from memory, while a read at
     * t+60,000 goes to the network. A failed refresh is not cached and leaves the older entry in
     * place.
     */
    suspend fun executeGet(
        cacheKey: String,
        forceRefresh: Boolean = false,
        call: suspend () -> Response<JsonElement>,
    ): ApiResult<JsonElement> {
        if (!forceRefresh) {
            memoryCache[cacheKey]?.let { entry ->
                if (System.currentTimeMillis() - entry.timestampMs < MEMORY_CACHE_TTL_MS) {
                    return ApiResult.Success(entry.payload)
                }
            }
        }
        val result = executeWithRetry(call)
        if (result is ApiResult.Success) {
            memoryCache[cacheKey] = CacheEntry(result.data, System.currentTimeMillis())
        }
        return result
    }

    /**
     * A null prefix clears the whole cache. A failed mutation leaves the cache untouched.
     */
    suspend fun executeMutation(
        invalidatePrefix: String? = null,
        call: suspend () -> Response<JsonElement>,
    ): ApiResult<JsonElement> {
        val result = executeWithRetry(call)
        if (result is ApiResult.Success) {
            if (invalidatePrefix != null) {
                invalidateMemoryCachePrefix(invalidatePrefix)
            } else {
                clearMemoryCache()
            }
        }
        return result
    }

    private suspend fun executeWithRetry(
        call: suspend () -> Response<JsonElement>,
    ): ApiResult<JsonElement> {
        var rateLimitRetried = false
        try {
            while (true) {
                val response = call()
                when {
                    response.isSuccessful -> {
                        // A successful response with no body, such as a 204, yields an empty
                        // JsonObject, so callers always receive JSON.
                        val body = response.body() ?: JsonObject(emptyMap())
                        return ApiResult.Success(body)
                    }
                    response.code() == 429 && !rateLimitRetried -> {
                        rateLimitRetried = true
                        // The header is read as seconds. A missing or non-numeric value falls back
                        // to 60, and other values are clamped to 1..65, so "0" becomes 1 and "120"
                        // becomes 65. A second 429 reaches the else branch and returns an error.
                        val retryAfter = response.headers()["Retry-After"]
                            ?.toLongOrNull()
                            ?.coerceIn(1L, 65L)
                            ?: 60L
                        delay(retryAfter * 1000L)
                    }
                    else -> {
                        if (response.code() == 401) {
                            tokenStore.clearSession()
                            _sessionExpiredEvents.tryEmit(Unit)
                        }
                        val errorBody = response.errorBody()?.string()
                        val detail = parseError(response.code(), errorBody)
                        return ApiResult.Error(
                            message = detail.message,
                            statusCode = response.code(),
                            fieldErrors = detail.fields,
                            isOffline = false,
                        )
                    }
                }
            }
        } catch (e: IOException) {
            // Network failures, including timeouts, report statusCode 0 with isOffline true, so
            // the UI can tell them apart from server errors.
            return ApiResult.Error(
                message = "You appear to be offline. Check your connection and try again.",
                statusCode = 0,
                isOffline = true,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Error(
                message = e.message ?: "Unexpected error occurred.",
                statusCode = 0,
                isOffline = false,
            )
        }
    }

    /**
     * Prefers the server's error envelope, replacing a zero status in it with the HTTP status. A
     * blank body, malformed JSON or a missing error field falls back to fixed messages; 503 gives
     * the busy message, and 418 gives "Request failed (418)."
     */
    private fun parseError(statusCode: Int, rawBody: String?): ApiErrorDetail {
        if (!rawBody.isNullOrBlank()) {
            try {
                val envelope = json.decodeFromString(ApiErrorEnvelope.serializer(), rawBody)
                val detail = envelope.error
                if (detail != null) {
                    return detail.copy(
                        status = if (detail.status != 0) detail.status else statusCode,
                    )
                }
            } catch (_: Exception) {
                // Fall through to status-based message.
            }
        }
        val message = when (statusCode) {
            400 -> "Please check the entered details."
            401 -> "Your session expired. Please sign in again."
            403 -> "You do not have permission for this action."
            404 -> "Could not find what you requested."
            429 -> "Too many requests. Please wait a minute and try again."
            in 500..599 -> "PakEV servers are temporarily busy. Please try again shortly."
            else -> "Request failed ($statusCode)."
        }
        return ApiErrorDetail(status = statusCode, message = message)
    }

    /**
     * Unwraps only a top-level object that has a "data" key. Arrays, primitives and objects
     * without that key come back unchanged.
     */
    fun unwrapData(element: JsonElement): JsonElement {
        val obj = element as? JsonObject ?: return element
        return obj["data"] ?: element
    }

    /**
     * Decoding errors are not caught here; they propagate to the caller, unlike network errors,
     * which executeWithRetry maps.
     */
    inline fun <reified T> decode(element: JsonElement): T {
        return json.decodeFromJsonElement(element)
    }

    inline fun <reified T> decodeUnwrapped(element: JsonElement): T {
        return json.decodeFromJsonElement(unwrapData(element))
    }

    private data class CacheEntry(
        val payload: JsonElement,
        val timestampMs: Long,
    )

    companion object {
        const val BASE_URL = "https://api.service.example/api/v1/"
        /** System property that points the client at another server, such as one on this machine. */
        const val BASE_URL_PROPERTY = "pakev.api.url"
        /**
         * This one TTL applies to every cache key.
         */
        private const val MEMORY_CACHE_TTL_MS = 60_000L
    }
}
