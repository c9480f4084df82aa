/*
 * Fetches the EV list and single EV details through the API client, decodes the JSON into model
 * types, and stores a copy in the cache table under a string key. Both methods follow the same
 * path. A successful call is decoded and written to the cache. An offline error reads back the
 * last stored copy. Any other error is returned unchanged.
 */
package com.example.data.repository

import com.example.data.local.CacheEntryDao
import com.example.data.local.CacheEntryEntity
import com.example.data.model.EvDetail
import com.example.data.model.EvsResponse
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient

class PakEvRepository(
    private val api: PakEvApiClient,
    private val cacheDao: CacheEntryDao
) {

    // ── EVs / detail ────────────────────────────────────────────────
    suspend fun getEvs(
        q: String? = null,
        brand: String? = null,
        type: String? = null,
        maxPrice: Long? = null,
        minRange: Int? = null,
        limit: Int,
        offset: Int,
        forceRefresh: Boolean = false
    ): ApiResult<EvsResponse> {
        // Every filter and paging value is part of this key, so different queries always pass
        // different keys to executeGet.
        val key = "evs|q=$q|b=$brand|t=$type|mp=$maxPrice|mr=$minRange|l=$limit|o=$offset"
        // This one fixed row holds the list. Only unfiltered first-page calls write it, but the
        // offline fallback reads it for every query.
        val cacheKey = "evs_default_v2"

        // Blank strings become null, and a type of "All" also becomes null, so those filters are
        // not sent in the request.
        val result = api.executeGet(key, forceRefresh) { api.service.getEvs(q?.takeIf { it.isNotBlank() }, brand?.takeIf { it.isNotBlank() }, type?.takeIf { it.isNotBlank() && it != "All" }, maxPrice, minRange, limit, offset) }

        return when (result) {
            is ApiResult.Success -> {
                val element = result.data
                val parsed = try {
                    api.json.decodeFromJsonElement(EvsResponse.serializer(), element)
                } catch (_: Throwable) {
                    // The early return leaves the function, so nothing is cached for a response
                    // that cannot be decoded.
                    return ApiResult.Error("Could not parse EV guide.")
                }
                // Cache only the default (unfiltered, first page) result.
                if (q.isNullOrBlank() && type.isNullOrBlank() && maxPrice == null && offset == 0) {
                    cacheDao.upsert(
                        CacheEntryEntity(
                            cacheKey,
                            api.json.encodeToString(EvsResponse.serializer(), parsed)
                        )
                    )
                }
                ApiResult.Success(parsed)
            }
            is ApiResult.Error -> if (result.isOffline) {
                val entity = cacheDao.getByKey(cacheKey)
                val parsed = entity?.let {
                    runCatching { api.json.decodeFromString(EvsResponse.serializer(), it.jsonPayload) }.getOrNull()
                }
                // A missing row or an undecodable stored payload both give back the original
                // offline error.
                if (parsed != null) ApiResult.Success(parsed, true) else result
            } else result
        }
    }

    suspend fun getEvDetail(slug: String): ApiResult<EvDetail> {
        // The cache row is per slug, so slug "x" uses "ev_detail_v2_x".
        val key = "ev_detail_v2_$slug"
        val result = api.executeGet("ev_detail|$slug") { 
            api.service.getEvDetail(slug) 
        }

        return when (result) {
            is ApiResult.Success -> {
                val parsed = try {
                    // The detail response is unwrapped before decoding, unlike the list response.
                    val unwrapped = api.unwrapData(result.data)
                    api.json.decodeFromJsonElement(EvDetail.serializer(), unwrapped)
                } catch (_: Throwable) {
                    return ApiResult.Error("Could not parse EV details.")
                }
                // Every successful detail is written, replacing any earlier copy for the same
                // slug.
                cacheDao.upsert(
                    CacheEntryEntity(
                        key,
                        api.json.encodeToString(EvDetail.serializer(), parsed)
                    )
                )
                ApiResult.Success(parsed)
            }
            is ApiResult.Error -> if (result.isOffline) {
                val entity = cacheDao.getByKey(key)
                val parsed = entity?.let {
                    runCatching { api.json.decodeFromString(EvDetail.serializer(), it.jsonPayload) }.getOrNull()
                }
                if (parsed != null) ApiResult.Success(parsed, true) else result
            } else result
        }
    }
}
