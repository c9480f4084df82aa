/*
 * Room row for api_cache, keyed by cacheKey. updatedAt defaults to the creation time in epoch
 * milliseconds.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "api_cache")
data class CacheEntryEntity(
    @PrimaryKey val cacheKey: String,
    val jsonPayload: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
