/*
 * Exposes sign-in state, pending invite codes, session-expiry events and favourite chargers by
 * combining the token store, the API client and two DAOs. Favourites are stored as JSON written by
 * the API client's serializer and decoded again on each emission of the DAO flow, so both
 * directions depend on that one json instance.
 */
package com.example.data.repository

import com.example.data.local.CacheEntryDao
import com.example.data.local.CacheEntryEntity
import com.example.data.local.FavoriteChargerDao
import com.example.data.local.FavoriteChargerEntity
import com.example.data.local.TokenStore
import com.example.data.model.AdminActionRequest
import com.example.data.model.AdminBooking
import com.example.data.model.AdminCharger
import com.example.data.model.AdminOverview
import com.example.data.model.AdminReplyRequest
import com.example.data.model.AdminReview
import com.example.data.model.AdminStatusRequest
import com.example.data.model.AdminSupportItem
import com.example.data.model.AdminSupportThread
import com.example.data.model.AdminUser
import com.example.data.model.AlertItem
import com.example.data.model.AuthData
import com.example.data.model.BlogDetail
import com.example.data.model.BlogResponse
import com.example.data.model.BookedSlot
import com.example.data.model.BookingActionRequest
import com.example.data.model.BookingItem
import com.example.data.model.Charger
import com.example.data.model.ChargerDetail
import com.example.data.model.ChargersResponse
import com.example.data.model.CityInfo
import com.example.data.model.CreateBookingRequest
import com.example.data.model.CreateChargerRequest
import com.example.data.model.CreateReviewRequest
import com.example.data.model.EvDetail
import com.example.data.model.EvsResponse
import com.example.data.model.HostReviewItem
import com.example.data.model.LoginRequest
import com.example.data.model.PatchChargerRequest
import com.example.data.model.ReplyReviewRequest
import com.example.data.model.SignUpRequest
import com.example.data.model.TripOptions
import com.example.data.model.TripPlan
import com.example.data.model.UpdateProfileRequest
import com.example.data.model.UserProfile
import com.example.data.model.WatchEntry
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.serializer

class PakEvRepository(
    internal val api: PakEvApiClient,
    private val tokenStore: TokenStore,
    private val favoriteDao: FavoriteChargerDao,
    private val cacheDao: CacheEntryDao
) {
    fun setPendingInviteCode(code: String?) = tokenStore.setPendingInviteCode(code)
    fun consumePendingInviteCode() = tokenStore.consumePendingInviteCode()

    /**
     * Any non-null token counts as signed in, a blank one included, whereas hasToken also requires
     * non-blank text.
     */
    fun isSignedIn(): Flow<Boolean> = tokenStore.tokenFlow.map { it != null }
    fun hasToken(): Boolean = !tokenStore.getToken().isNullOrBlank()

    val sessionExpiredEvents: SharedFlow<Unit> = api.sessionExpiredEvents

    fun getPendingInviteCode(): StateFlow<String?> = tokenStore.pendingInviteCode

    fun observeIsFavorite(chargerId: String): Flow<Boolean> = favoriteDao.observeIsFavorite(chargerId)

    fun getFavoriteChargers(): Flow<List<Charger>> =
        favoriteDao.observeAll().map { list ->
            list.mapNotNull { entity ->
                try {
                    // A row whose JSON fails to decode is dropped rather than failing the whole
                    // list; three rows with one unreadable yield two chargers.
                    api.json.decodeFromString<Charger>(entity.jsonPayload)
                } catch (_: Exception) {
                    null
                }
            }
        }

    /**
     * Ids are read from the entity column without decoding, so rows that fail decoding above still
     * appear here.
     */
    fun getFavoriteChargerIds(): Flow<Set<String>> =
        favoriteDao.observeAll().map { it.map { entity -> entity.id }.toSet() }

    // Removes the charger when it is already a favourite, and stores it otherwise.
    suspend fun toggleFavorite(charger: Charger) {
        if (favoriteDao.observeIsFavorite(charger.id).first()) {
            favoriteDao.deleteById(charger.id)
            return
        }
        favoriteDao.insert(
            FavoriteChargerEntity(
                id = charger.id,
                jsonPayload = api.json.encodeToString(charger)
            )
        )
    }

    suspend fun setFavorite(charger: Charger, isFavorite: Boolean) {
        if (isFavorite) {
            // The charger is serialized at call time, so the stored JSON is a snapshot of its
            // fields now.
            favoriteDao.insert(
                FavoriteChargerEntity(
                    id = charger.id,
                    jsonPayload = api.json.encodeToString(charger)
                )
            )
        } else {
            favoriteDao.deleteById(charger.id)
        }
    }

    /*
     * Fetches charger lists through the API client, decodes them into ChargersResponse, and keeps a
     * disk copy of first pages so that an offline failure can still return data. A decoded first page
     * with a diskCacheKey is re-encoded and upserted under that key. A later offline error with the
     * same key reads that entry back and returns it flagged fromOfflineCache. Any other error, or a missing
     * or undecodable entry, is passed through unchanged.
     */
    // Charger list lookup: reads from the remote service, falls back to the disk cache
    // when offline, and stores fresh first pages on disk.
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
                            cacheKey = diskCacheKey,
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
                            return ApiResult.Success(restored, fromOfflineCache = true)
                        }
                    }
                }
                result
            }
        }
    }

    /*
     * Fetches one charger's details or the full city list from PakEvApiClient, decodes the unwrapped
     * JSON into models and mirrors each success into CacheEntryDao under a fixed key. Both lookups
     * follow the same path: executeGet, unwrap and decode, re-encode and upsert, and on an offline
     * error read that key back. Only an entry written by an earlier successful call can answer an
     * offline request.
     */
    // The charger-detail and city lookups try the remote API first, decode and store the result in
    // the local cache, and fall back to the cached copy when the device is offline.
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

    /*
     * Fetches the EV list and single EV details through the API client, decodes the JSON into model
     * types, and stores a copy in the cache table under a string key. Both methods follow the same
     * path. A successful call is decoded and written to the cache. An offline error reads back the
     * last stored copy. Any other error is returned unchanged.
     */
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
                val parsed = try {
                    api.json.decodeFromJsonElement(EvsResponse.serializer(), result.data)
                } catch (_: Throwable) {
                    // The early return leaves the function, so nothing is cached for a response
                    // that cannot be decoded.
                    return ApiResult.Error("Could not parse EV guide.")
                }
                // Cache only the default (unfiltered, first page) result.
                if (q.isNullOrBlank() && (type.isNullOrBlank() || type == "All") && maxPrice == null && offset == 0) {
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
        val cacheKey = "ev_detail_v2_$slug"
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
                        cacheKey,
                        api.json.encodeToString(EvDetail.serializer(), parsed)
                    )
                )
                ApiResult.Success(parsed)
            }
            is ApiResult.Error -> if (result.isOffline) {
                val entity = cacheDao.getByKey(cacheKey)
                val parsed = entity?.let {
                    runCatching { api.json.decodeFromString(EvDetail.serializer(), it.jsonPayload) }.getOrNull()
                }
                if (parsed != null) ApiResult.Success(parsed, true) else result
            } else result
        }
    }

    /*
     * Both lookups pass a request key and a Retrofit-style call to api.executeGet. They then branch on
     * the ApiResult: on success they decode the JSON with api.json and write a re-encoded copy to
     * cacheDao. On an offline error they decode that stored copy instead.
     */
    /*
     * Blog listing and blog detail lookups: each tries the network first, parses the
     * payload, stores it in the local cache, and falls back to the cached copy when
     * the device is offline.
     */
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
                    if (cached != null) return ApiResult.Success(cached, fromOfflineCache = true)
                }
                res
            }
            is ApiResult.Success -> {
                val parsed = runCatching {
                    api.json.decodeFromJsonElement(BlogResponse.serializer(), res.data)
                }.getOrElse { return ApiResult.Error("Could not parse articles.") }
                // Only the unfiltered first page is stored under the fixed key; for example, a
                // response for offset 10 is not cached and leaves the earlier entry unchanged.
                if (q.isNullOrBlank() && (category.isNullOrBlank() || category == "All") && offset == 0) {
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
                    if (cached != null) return ApiResult.Success(cached, fromOfflineCache = true)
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

    /*
     * Runs account operations (sign-up, login, logout and loading the current profile) through the API
     * client and keeps the token store in step. Each call goes through the client's mutation or cached
     * GET helper. A success payload is then unwrapped and decoded into a model. A payload that fails
     * to decode becomes an ApiResult.Error with a fixed message, while error results pass through
     * unchanged. Successful sign-up and login save the session, and logout clears it together with the
     * client's memory cache.
     */
    suspend fun signUp(name: String, email: String, phone: String, password: String, ref: String?): ApiResult<AuthData> {
        val result = api.executeMutation {
            api.service.signUp(
                SignUpRequest(
                    name = name.trim(),
                    email = email.trim(),
                    phone = phone.trim(),
                    password = password,
                    ref = ref?.trim()?.takeIf { it.isNotEmpty() }
                )
            )
        }
        return when (result) {
            is ApiResult.Success -> {
                // Any exception from unwrapping or decoding becomes null here, so a malformed
                // success payload yields an Error instead of throwing.
                val authData = runCatching {
                    api.json.decodeFromJsonElement(AuthData.serializer(), api.unwrapData(result.data))
                }.getOrNull()
                if (authData != null) {
                    tokenStore.saveSession(authData.token, authData.expiresAt, authData.userId)
                    // The pending invite code is consumed only after a decoded sign-up has saved
                    // its session.
                    tokenStore.consumePendingInviteCode()
                    ApiResult.Success(authData)
                } else {
                    ApiResult.Error("Unexpected response during sign up.")
                }
            }
            is ApiResult.Error -> result
        }
    }

    suspend fun login(email: String, password: String): ApiResult<AuthData> {
        val result = api.executeMutation {
            api.service.login(LoginRequest(email = email.trim(), password = password))
        }
        return when (result) {
            is ApiResult.Success -> {
                val authData = runCatching {
                    api.json.decodeFromJsonElement(AuthData.serializer(), api.unwrapData(result.data))
                }.getOrNull()
                if (authData != null) {
                    tokenStore.saveSession(authData.token, authData.expiresAt, authData.userId)
                    ApiResult.Success(authData)
                } else {
                    ApiResult.Error("Unexpected response during sign in.")
                }
            }
            is ApiResult.Error -> result
        }
    }

    // The local session is cleared even when the server call fails.
    suspend fun logout() {
        // A failing server logout is swallowed so the local cleanup below always runs.
        runCatching { api.service.logout() }
        tokenStore.clearSession()
        // The cache is dropped after the session, so cached GET results such as the "me" entry are
        // not reused afterwards.
        api.clearMemoryCache()
    }

    suspend fun getMe(forceRefresh: Boolean = false): ApiResult<UserProfile> {
        val result = api.executeGet("me", forceRefresh) { api.service.getMe() }
        return when (result) {
            is ApiResult.Success -> {
                val profile = runCatching {
                    api.json.decodeFromJsonElement(UserProfile.serializer(), api.unwrapData(result.data))
                }.getOrNull()
                // A profile that cannot be decoded is reported as an Error rather than as an empty
                // success.
                if (profile != null) ApiResult.Success(profile) else ApiResult.Error("Could not load profile.")
            }
            is ApiResult.Error -> result
        }
    }

    /*
     * Wraps the API client so profile, alert and watch calls each return an ApiResult holding typed
     * data or Unit. Every call goes through executeGet or executeMutation with a string key, then the
     * repository unwraps the data payload and decodes it with the client's Json. Errors from the
     * client pass through unchanged.
     */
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

    /*
     * Turns raw JSON results from PakEvApiClient into typed watch, slot and booking models. Each read
     * calls executeGet with a key string, unwraps the payload with unwrapData, and decodes it element
     * by element only when it is a JSON array. Booking creation uses executeMutation and must decode a
     * single object. Errors from the client are returned unchanged.
     */
    // Entries that fail to decode are skipped rather than failing the whole list.
    suspend fun getMyWatches(forceRefresh: Boolean = false): ApiResult<List<WatchEntry>> =
        when (val raw = api.executeGet("me_watches", forceRefresh) { api.service.getMyWatches() }) {
            is ApiResult.Success -> {
                val items = api.unwrapData(raw.data)
                ApiResult.Success(
                    if (items is JsonArray) items.mapNotNull {
                        runCatching { api.json.decodeFromJsonElement(WatchEntry.serializer(), it) }.getOrNull()
                    } else emptyList()
                )
            }
            is ApiResult.Error -> raw
        }

    // ── Bookings / slots ──────────────────────────────────────────────────────

    suspend fun getChargerSlots(chargerId: String): ApiResult<List<BookedSlot>> =
        when (val raw = api.executeGet("slots|$chargerId", forceRefresh = true) { api.service.getChargerSlots(chargerId) }) {
            is ApiResult.Success -> {
                // Slots always pass forceRefresh = true, and the key embeds chargerId, so charger
                // "c1" uses "slots|c1".
                val items = api.unwrapData(raw.data)
                ApiResult.Success(
                    if (items is JsonArray) items.mapNotNull {
                        runCatching { api.json.decodeFromJsonElement(BookedSlot.serializer(), it) }.getOrNull()
                    } else emptyList()
                )
            }
            is ApiResult.Error -> raw
        }

    suspend fun createBooking(request: CreateBookingRequest): ApiResult<BookingItem> =
        when (val raw = api.executeMutation { api.service.createBooking(request) }) {
            is ApiResult.Success -> {
                // Any exception from unwrapping or decoding becomes null here instead of
                // propagating.
                val item = runCatching {
                    api.json.decodeFromJsonElement(BookingItem.serializer(), api.unwrapData(raw.data))
                }.getOrNull()
                // A request that succeeded but has an unreadable body still comes back as Error,
                // told apart only by this message.
                item?.let { ApiResult.Success(it) }
                    ?: ApiResult.Error("Booking submitted, but could not read details.")
            }
            is ApiResult.Error -> raw
        }

    /**
     * Each role gets its own key: asHost = true uses "me_bookings_host", otherwise
     * "me_bookings_driver".
     */
    suspend fun getMyBookings(asHost: Boolean = false, forceRefresh: Boolean = false): ApiResult<List<BookingItem>> =
        when (val raw = api.executeGet(if (asHost) "me_bookings_host" else "me_bookings_driver", forceRefresh) {
            api.service.getMyBookings(if (asHost) "host" else null)
        }) {
            is ApiResult.Success -> {
                // An empty array and a non-array payload both yield an empty Success list.
                val items = api.unwrapData(raw.data)
                ApiResult.Success(
                    if (items is JsonArray) items.mapNotNull {
                        runCatching { api.json.decodeFromJsonElement(BookingItem.serializer(), it) }.getOrNull()
                    } else emptyList()
                )
            }
            is ApiResult.Error -> raw
        }

    /*
     * Wraps the API client's calls for bookings, reviews and the caller's own chargers, and returns an
     * ApiResult for each. Writes go through executeMutation and the charger list read goes through
     * executeGet. On success, a method either drops the response body and reports Unit, or unwraps it
     * with unwrapData and decodes Charger values with the client's json instance. Errors from the
     * client are passed back unchanged.
     */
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

    /*
     * Turns raw JSON responses from PakEvApiClient into typed models for the host's reviews, the trip
     * planner and the admin dashboard. Each method sends its call through executeGet or
     * executeMutation, strips the response envelope with unwrapData and decodes with api.json. Errors
     * from the client are passed back unchanged, while decoding failures become an ApiResult.Error
     * with a fixed message.
     */
    // Suspend requests for the host's reviews, review replies, the trip planner and the admin dashboard.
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
        carId: String?,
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

    /*
     * Five public admin fetchers each pass a fixed section name to one reified helper, along with
     * whichever of search text and status filter that section accepts and null for the rest. The
     * helper sends the request through the client's executeGet under a key built from all three
     * arguments. It hands errors back to the caller unchanged.
     */
    // Admin listing fetches: each one requests a section from the API, unwraps the returned
    // JSON array and decodes each entry, skipping entries that fail to decode.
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
        return when (val res = api.executeGet(cacheKey, true) { adminListRes(this@PakEvRepository, section, q, status) }) {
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

    /*
     * Calls the admin endpoints on the API client and turns their raw JSON responses into typed
     * ApiResult values. Each method runs its request through executeGet or executeMutation. A Success
     * is then mapped either to Unit or to a decoded AdminSupportThread, and an Error is passed back
     * unchanged. If decoding fails after a successful call, the method returns an Error with a message
     * meant for the user.
     */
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
        // forceRefresh is always true here.
        return when (val res = api.executeGet("admin_support_$id", forceRefresh = true) { api.service.adminSupportThread(id) }) {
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
