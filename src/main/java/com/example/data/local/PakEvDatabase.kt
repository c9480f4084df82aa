/*
 * Room database holding the favourites and cache tables. getInstance shares it as one process-wide
 * instance.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [FavoriteChargerEntity::class, CacheEntryEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class PakEvDatabase : RoomDatabase() {
    abstract fun favoriteChargerDao(): FavoriteChargerDao
    abstract fun cacheEntryDao(): CacheEntryDao

    companion object {
        /**
         * Volatile makes a write by one thread visible to another thread's unsynchronized first
         * read.
         */
        @Volatile
        private var INSTANCE: PakEvDatabase? = null

        /**
         * This is double-checked locking: the second null check inside the lock stops two threads
         * from each building a database. Using applicationContext avoids holding on to a
         * shorter-lived context.
         */
        fun getInstance(context: Context): PakEvDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                PakEvDatabase::class.java,
                "pakev_local.db",
            ).build().also { INSTANCE = it }
        }
    }
}
