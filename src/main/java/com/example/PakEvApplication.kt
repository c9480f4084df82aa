/*
 * Builds the token store, local database, API client and repository in dependency order at startup
 * and exposes them as read-only properties. The API client and repository share one token store.
 * The repository gets favorites and cache access from the database's DAOs.
 */
package com.example

import android.app.Application
import com.example.data.local.PakEvDatabase
import com.example.data.local.TokenStore
import com.example.data.remote.PakEvApiClient
import com.example.data.repository.PakEvRepository
import org.osmdroid.config.Configuration

/**
 * App-scoped singletons wired once at process start.
 */
class PakEvApplication : Application() {
    /**
     * Reading any of these before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var database: PakEvDatabase
        private set
    lateinit var apiClient: PakEvApiClient
        private set
    lateinit var repository: PakEvRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Makes osmdroid requests identify the app by its package name.
        Configuration.getInstance().userAgentValue = packageName
        tokenStore = TokenStore(this)
        database = PakEvDatabase.getInstance(this)
        apiClient = PakEvApiClient(tokenStore = tokenStore)
        repository = PakEvRepository(
            api = apiClient,
            tokenStore = tokenStore,
            favoriteDao = database.favoriteChargerDao(),
            cacheDao = database.cacheEntryDao(),
        )
    }
}
