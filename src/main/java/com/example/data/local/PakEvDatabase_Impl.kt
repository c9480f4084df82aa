/*
 * Provides the Room database for two tables, favorite_chargers and api_cache, each keyed by a text
 * column and holding a JSON payload plus a timestamp. When Room opens the database it asks
 * createOpenDelegate for the schema logic: createAllTables builds the tables and records the
 * identity hash, onValidateSchema checks the live tables against the expected layout, and onOpen
 * starts invalidation tracking. DAO objects are built on first request and reused for the life of
 * this database instance. The table names passed to the invalidation tracker and to clearAllTables
 * must match the ones created here.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class PakEvDatabase_Impl : PakEvDatabase() {
  /**
   * Built on the first favoriteChargerDao() call and then reused; Kotlin's default lazy is
   * synchronized, so concurrent first callers get the same instance.
   */
  private val _favoriteChargerDao: Lazy<FavoriteChargerDao> = lazy {
    FavoriteChargerDao_Impl(this)
  }

  private val _cacheEntryDao: Lazy<CacheEntryDao> = lazy {
    CacheEntryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2, as @Database declares, with two identity hashes; the first must equal the
    // value written into room_master_table below, which Room compares on open to detect a schema
    // that differs from this code.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "38b73baa43e75082af0678ec32142f4a", "4ad01be9412ada638eb5fe2ef505dba4") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_chargers` (`id` TEXT NOT NULL, `jsonPayload` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `api_cache` (`cacheKey` TEXT NOT NULL, `jsonPayload` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`cacheKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id keeps room_master_table at one row, and INSERT OR REPLACE overwrites the
        // hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '38b73baa43e75082af0678ec32142f4a')")
      }

      // Only the two entity tables are dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `favorite_chargers`")
        connection.execSQL("DROP TABLE IF EXISTS `api_cache`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers both tables with the invalidation tracker on this connection, so observers are
        // notified after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before every migration; neither table here is an FTS table, so there are normally
        // no triggers to remove.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Tables are checked in order, and the first mismatch returns at once, so api_cache is not
      // examined when favorite_chargers fails.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFavoriteChargers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, not-null, position in the primary key (1 for the only key
        // column, 0 for columns outside it) and no default value.
        _columnsFavoriteChargers.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteChargers.put("jsonPayload", TableInfo.Column("jsonPayload", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteChargers.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteChargers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteChargers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavoriteChargers: TableInfo = TableInfo("favorite_chargers", _columnsFavoriteChargers, _foreignKeysFavoriteChargers, _indicesFavoriteChargers)
        // Reads the table's actual columns, foreign keys and indices from the open connection.
        val _existingFavoriteChargers: TableInfo = read(connection, "favorite_chargers")
        // TableInfo equality covers columns, foreign keys and indices, so a column with a
        // different type or nullability, or an added index, makes validation fail with both
        // layouts in the message.
        if (!_infoFavoriteChargers.equals(_existingFavoriteChargers)) {
          return ValidationResult(false, """
              |favorite_chargers(com.example.data.local.FavoriteChargerEntity).
              | Expected:
              |""".trimMargin() + _infoFavoriteChargers + """

              | Found:
              |""".trimMargin() + _existingFavoriteChargers)
        }
        val _columnsApiCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsApiCache.put("cacheKey", TableInfo.Column("cacheKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiCache.put("jsonPayload", TableInfo.Column("jsonPayload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiCache.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysApiCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesApiCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoApiCache: TableInfo = TableInfo("api_cache", _columnsApiCache,
            _foreignKeysApiCache, _indicesApiCache)
        val _existingApiCache: TableInfo = read(connection, "api_cache")
        if (!_infoApiCache.equals(_existingApiCache)) {
          return ValidationResult(false, """
              |api_cache(com.example.data.local.CacheEntryEntity).
              | Expected:
              |""".trimMargin() + _infoApiCache + """

              | Found:
              |""".trimMargin() + _existingApiCache)
        }
        // Both tables match, so validation passes and carries no message.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because there are no FTS shadow tables or views to track.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorite_chargers",
        "api_cache")
  }

  public override fun clearAllTables() {
    // The false flag lines up with the empty foreign-key sets declared for both tables.
    super.performClear(false, "favorite_chargers", "api_cache")
  }

  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> =
        mutableMapOf()
    // Each DAO's converter list is registered under its interface, so Room can check that the
    // converters are provided.
    _typeConvertersMap.put(FavoriteChargerDao::class, FavoriteChargerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CacheEntryDao::class, CacheEntryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so an empty set is returned.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist for version 1, so an empty list is returned.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built instance.
   */
  public override fun favoriteChargerDao(): FavoriteChargerDao = _favoriteChargerDao.value

  public override fun cacheEntryDao(): CacheEntryDao = _cacheEntryDao.value
}
