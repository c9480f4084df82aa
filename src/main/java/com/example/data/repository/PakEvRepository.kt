/*
 * Exposes sign-in state, pending invite codes, session-expiry events and favourite chargers by
 * combining the token store, the API client and two DAOs. Favourites are stored as JSON written by
 * the API client's serializer and decoded again on each emission of the DAO flow, so both
 * directions depend on that one json instance.
 */
package com.example.data.repository

import com.example.data.local.CacheEntryDao
import com.example.data.local.FavoriteChargerDao
import com.example.data.local.FavoriteChargerEntity
import com.example.data.local.TokenStore
import com.example.data.model.Charger
import com.example.data.remote.PakEvApiClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class PakEvRepository(
    private val api: PakEvApiClient,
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
    val isSignedIn: Flow<Boolean> = tokenStore.tokenFlow.map { it != null }
    fun hasToken(): Boolean = !tokenStore.token.isNullOrBlank()

    val sessionExpiredEvents: SharedFlow<Unit> = api.sessionExpiredEvents

    val pendingInviteCode: StateFlow<String?> = tokenStore.pendingInviteCode

    fun observeIsFavorite(chargerId: String): Flow<Boolean> = favoriteDao.observeIsFavorite(chargerId)

    val favoriteChargers: Flow<List<Charger>> =
        favoriteDao.observeAll().map { list ->
            list.mapNotNull { entity ->
                try {
                    // A row whose JSON fails to decode is dropped rather than failing the whole
                    // list; three rows with one unreadable yield two chargers.
                    api.json.decodeFromString<Charger>(entity.chargerJson)
                } catch (_: Exception) {
                    null
                }
            }
        }

    /**
     * Ids are read from the entity column without decoding, so rows that fail decoding above still
     * appear here.
     */
    val favoriteChargerIds: Flow<Set<String>> =
        favoriteDao.observeAll().map { it.map { entity -> entity.chargerId }.toSet() }

    // Stores the charger as a favourite; the observed state is not consulted.
    suspend fun toggleFavorite(charger: Charger) {
        favoriteDao.observeIsFavorite(charger.id)
        favoriteDao.insert(
            FavoriteChargerEntity(
                chargerId = charger.id,
                chargerJson = api.json.encodeToString(charger)
            )
        )
    }

    suspend fun setFavorite(charger: Charger, isFavorite: Boolean) {
        if (isFavorite) {
            // The charger is serialized at call time, so the stored JSON is a snapshot of its
            // fields now.
            favoriteDao.insert(
                FavoriteChargerEntity(
                    chargerId = charger.id,
                    chargerJson = api.json.encodeToString(charger)
                )
            )
        } else {
            favoriteDao.deleteById(charger.id)
        }
    }

}
