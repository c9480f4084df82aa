/*
 * Fetches one charger's details or the full city list from PakEvApiClient, decodes the unwrapped
 * JSON into models and mirrors each success into CacheEntryDao under a fixed key. Both lookups
 * follow the same path: executeGet, unwrap and decode, re-encode and upsert, and on an offline
 * error read that key back. Only an entry written by an earlier successful call can answer an
 * offline request.
 */
package com.example.data.repository

import com.example.data.local.CacheEntryDao
import com.example.data.local.CacheEntryEntity
import com.example.data.model.ChargerDetail
import com.example.data.model.CityInfo
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import kotlinx.serialization.builtins.ListSerializer

// The charger-detail and city lookups try the remote API first, decode and store the result in
// the local cache, and fall back to the cached copy when the device is offline.
class PakEvRepository(
    private val api: PakEvApiClient,
    private val cacheDao: CacheEntryDao
) {

    /**
     * A decode failure returns an error without writing to the cache, so an earlier good entry
     * stays available offline.
     */
    suspend fun getChargerDetail(id: String, forceRefresh: Boolean = false): ApiResult<ChargerDetail> {
        // This cache key is a different string from the request key passed to executeGet, so
        // changing one leaves the other untouched.
        val cacheKey = "charger_detail_$id"
        val result = api.executeGet("charger_detail|$id", forceRefresh) {
            api.service.getChargerDetail(id)
        }

        return when (result) {
            is ApiResult.Success -> {
                val decoded = runCatching {
                    api.json.decodeFromJsonElement(ChargerDetail.serializer(), api.unwrapData(result.data))
                }.getOrElse { return ApiResult.Error("Could not load charger details.") }
                // The decoded object is re-encoded instead of storing the raw response, so the
                // cache holds exactly what ChargerDetail.serializer reads back offline.
                cacheDao.upsert(CacheEntryEntity(cacheKey, api.json.encodeToString(ChargerDetail.serializer(), decoded)))
                ApiResult.Success(decoded)
            }
            is ApiResult.Error -> if (result.isOffline) {
                // Only offline errors consult the cache; a missing or undecodable entry yields the
                // original error unchanged.
                val cached = cacheDao.getByKey(cacheKey)
                if (cached != null) {
                    val decoded = runCatching { api.json.decodeFromString(ChargerDetail.serializer(), cached.jsonPayload) }.getOrNull()
                    if (decoded != null) {
                        // Passes true as the second argument, which the fresh path leaves at its
                        // default, so cached data can be told apart.
                        ApiResult.Success(decoded, true)
                    } else result
                } else result
            } else result
        }
    }

    suspend fun getCities(forceRefresh: Boolean = false): ApiResult<List<CityInfo>> {
        val cacheKey = "cities_list"
        val result = api.executeGet("cities", forceRefresh) {
            api.service.getCities()
        }

        return when (result) {
            is ApiResult.Success -> {
                // A payload that fails to decode is treated as an empty list and still cached.
                val decoded = runCatching {
                    api.json.decodeFromJsonElement(ListSerializer(CityInfo.serializer()), api.unwrapData(result.data))
                }.getOrElse { emptyList() }
                cacheDao.upsert(CacheEntryEntity(cacheKey, api.json.encodeToString(ListSerializer(CityInfo.serializer()), decoded)))
                ApiResult.Success(decoded)
            }
            is ApiResult.Error -> if (result.isOffline) {
                // Reads the key written above, so an empty list cached after a failed decode comes
                // back offline as a success.
                val cached = cacheDao.getByKey(cacheKey)
                if (cached != null) {
                    val decoded = runCatching { api.json.decodeFromString(ListSerializer(CityInfo.serializer()), cached.jsonPayload) }.getOrNull()
                    if (decoded != null) {
                        ApiResult.Success(decoded, true)
                    } else result
                } else result
            } else result
        }
    }

}
