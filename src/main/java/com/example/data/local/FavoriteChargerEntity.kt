/*
 * Room row for favorite_chargers, keyed by id. savedAt defaults to the creation time in epoch
 * milliseconds.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_chargers")
data class FavoriteChargerEntity(
    @PrimaryKey val id: String,
    val jsonPayload: String,
    val savedAt: Long = System.currentTimeMillis(),
)
