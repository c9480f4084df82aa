/*
 * Room DAO for saved chargers. It inserts or replaces, deletes by id, and offers two Flow queries.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteChargerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: FavoriteChargerEntity)

    /**
     * Newest first, ordered by savedAt descending.
     */
    @Query("SELECT * FROM favorite_chargers ORDER BY savedAt DESC")
    fun observeAll(): Flow<List<FavoriteChargerEntity>>

    /**
     * EXISTS yields 0 or 1, so each emission is true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_chargers WHERE id = :id)")
    fun observeIsFavorite(id: String): Flow<Boolean>

    @Query("DELETE FROM favorite_chargers WHERE id = :id")
    suspend fun deleteById(id: String)
}
