/*
 * Both lookups pass a request key and a Retrofit-style call to api.executeGet. They then branch on
 * the ApiResult: on success they decode the JSON with api.json and write a re-encoded copy to
 * cacheDao. On an offline error they decode that stored copy instead.
 */
package com.example.data.repository

import com.example.data.local.CacheEntryDao
import com.example.data.local.CacheEntryEntity
import com.example.data.model.BlogDetail
import com.example.data.model.BlogResponse
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient

/*
 * Blog listing and blog detail lookups: each tries the network first, parses the
 * payload, stores it in the local cache, and falls back to the cached copy when
 * the device is offline.
 */
class PakEvRepository(
    private val api: PakEvApiClient,
    private val cacheDao: CacheEntryDao
) {
    suspend fun getBlog(
        q: String? = null,
        category: String? = null,
        limit: Int = 10,
        offset: Int = 0,
        forceRefresh: Boolean = false
    ): ApiResult<BlogResponse> {
        // The request key encodes every parameter, so different queries stay distinct for
        // executeGet, while cacheKey is fixed, so only one listing is ever kept locally.
        val key = "blog|q=$q|c=$category|l=$limit|o=$offset"
        val cacheKey = "blog_default"
        return when (val res = api.executeGet(key, forceRefresh) {
            api.service.getBlog(
                q = q?.takeIf { it.isNotBlank() },
                category = category?.takeIf { it.isNotBlank() && it != "All" },
                limit = limit,
                offset = offset
            )
        }) {
            is ApiResult.Error -> {
                // Only offline errors fall back to the cache; other errors, or a missing or
                // undecodable cached payload, return the original error.
                if (res.isOffline) {
                    val cached = cacheDao.getByKey(cacheKey)?.let {
                        runCatching {
                            api.json.decodeFromString(BlogResponse.serializer(), it.jsonPayload)
                        }.getOrNull()
                    }
                    if (cached != null) return ApiResult.Success(cached, isFromCache = true)
                }
                res
            }
            is ApiResult.Success -> {
                val parsed = runCatching {
                    api.json.decodeFromJsonElement(BlogResponse.serializer(), res.data)
                }.getOrElse { return ApiResult.Error("Could not parse articles.") }
                // Only the unfiltered first page is stored under the fixed key; for example, a
                // response for offset 10 is not cached and leaves the earlier entry unchanged.
                if (q.isNullOrBlank() && category.isNullOrBlank() && offset == 0) {
                    val payload = api.json.encodeToString(BlogResponse.serializer(), parsed)
                    cacheDao.upsert(CacheEntryEntity(cacheKey, payload))
                }
                ApiResult.Success(parsed)
            }
        }
    }

    suspend fun getBlogDetail(slug: String): ApiResult<BlogDetail> {
        // Each slug gets its own cache entry.
        val cacheKey = "blog_detail_$slug"
        return when (val res = api.executeGet("blog_detail|$slug") { api.service.getBlogDetail(slug) }) {
            is ApiResult.Error -> {
                if (res.isOffline) {
                    val cached = cacheDao.getByKey(cacheKey)?.let {
                        runCatching { api.json.decodeFromString(BlogDetail.serializer(), it.jsonPayload) }.getOrNull()
                    }
                    if (cached != null) return ApiResult.Success(cached, isFromCache = true)
                }
                res
            }
            is ApiResult.Success -> {
                val article = runCatching {
                    // Unlike the listing, the detail payload goes through unwrapData before
                    // decoding.
                    api.json.decodeFromJsonElement(BlogDetail.serializer(), api.unwrapData(res.data))
                }.getOrElse { return ApiResult.Error("Could not load article.") }
                // Every successfully decoded article overwrites that slug's earlier cached copy.
                cacheDao.upsert(CacheEntryEntity(cacheKey, api.json.encodeToString(BlogDetail.serializer(), article)))
                ApiResult.Success(article)
            }
        }
    }

}
