/*
 * Fetches charger lists through the API client, decodes them into ChargersResponse, and keeps a
 * disk copy of first pages so that an offline failure can still return data. A decoded first page
 * with a diskCacheKey is re-encoded and upserted under that key. A later offline error with the
 * same key reads that entry back and returns it flagged fromCache. Any other error, or a missing
 * or undecodable entry, is passed through unchanged.
 */
package com.example.data.repository

import com.example.data.local.CacheEntryDao
import com.example.data.local.CacheEntryEntity
import com.example.data.model.ChargersResponse
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient

// Charger list lookup: reads from the remote service, falls back to the disk cache
// when offline, and stores fresh first pages on disk.
class PakEvRepository(
    private val api: PakEvApiClient,
    private val cacheDao: CacheEntryDao,
) {

    // ═════════════════════════════════════════════════════════════════════════
    // Chargers
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Fetch a filtered list of chargers. If the request fails because the
     * device is offline and a [diskCacheKey] is given, we try to show the
     * disk‑cached version so the user sees something useful.
     */
    suspend fun getChargers(
        lat: Double? = null,
        lng: Double? = null,
        radiusKm: Double? = null,
        q: String? = null,
        city: String? = null,
        type: String? = null,
        speed: String? = null,
        connector: String? = null,
        minKw: Int? = null,
        status: String? = null,
        bookable: Boolean? = null,
        sort: String? = null,
        limit: Int,
        offset: Int = 0,
        forceRefresh: Boolean = false,
        diskCacheKey: String? = null,
    ): ApiResult<ChargersResponse> {
        // The key includes every argument, with nulls written as "null", so each filter and page
        // combination gets its own key; q="" gives "q=" while q=null gives "q=null".
        val memKey = buildString {
            append("chargers")
            append("|lat=$lat|lng=$lng|r=$radiusKm")
            append("|q=$q|c=$city|t=$type|s=$speed|conn=$connector")
            append("|kw=$minKw|st=$status|b=$bookable|sort=$sort")
            append("|l=$limit|o=$offset")
        }
        val result = api.executeGet(memKey, forceRefresh) {
            // Blank text filters are sent as null, so they reach the service as absent, while sort
            // is passed through as given.
            api.service.getChargers(
                lat = lat, lng = lng, radiusKm = radiusKm, q = q?.takeIf { it.isNotBlank() },
                city = city?.takeIf { it.isNotBlank() },
                type = type?.takeIf { it.isNotBlank() },
                speed = speed?.takeIf { it.isNotBlank() },
                connector = connector?.takeIf { it.isNotBlank() },
                minKw = minKw, status = status?.takeIf { it.isNotBlank() },
                bookable = bookable, sort = sort,
                limit = limit, offset = offset,
            )
        }

        return when (result) {
            is ApiResult.Success -> {
                // A decode failure becomes an Error with a fixed message and skips the disk write.
                val parsed = runCatching {
                    api.json.decodeFromJsonElement(ChargersResponse.serializer(), result.data)
                }.getOrNull() ?: return ApiResult.Error("Could not parse charger list.")

                // Cache only the first page (offset == 0) on disk.
                if (diskCacheKey != null && offset == 0) {
                    // The parsed object is re-encoded rather than storing the raw element, so the
                    // entry always matches the ChargersResponse shape that is read back.
                    cacheDao.upsert(
                        CacheEntryEntity(
                            key = diskCacheKey,
                            jsonPayload = api.json.encodeToString(
                                ChargersResponse.serializer(), parsed
                            ),
                        )
                    )
                }
                ApiResult.Success(parsed)
            }

            is ApiResult.Error -> {
                // Only offline errors use the cache; other errors return immediately.
                if (result.isOffline && diskCacheKey != null) {
                    val cached = cacheDao.getByKey(diskCacheKey)
                    if (cached != null) {
                        // A corrupt entry yields null here, so the original error is returned
                        // instead of throwing.
                        val restored = runCatching {
                            api.json.decodeFromString(
                                ChargersResponse.serializer(), cached.jsonPayload
                            )
                        }.getOrNull()
                        if (restored != null) {
                            return ApiResult.Success(restored, fromCache = true)
                        }
                    }
                }
                result
            }
        }
    }

}
