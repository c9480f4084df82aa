/*
 * Implements CacheEntryDao against a RoomDatabase using explicit SQL statements. The constructor
 * stores the database and builds one insert adapter, which every upsert reuses. getByKey prepares
 * its own SELECT on each call, binds the key, maps at most one row, and closes the statement.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ConvertSuspendToFlow", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class CacheEntryDao_Impl(
  __db: RoomDatabase,
) : CacheEntryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCacheEntryEntity: EntityInsertAdapter<CacheEntryEntity>
  init {
    this.__db = __db
    // The bind order must match the column order in the INSERT text, at indices 1 to 3.
    this.__insertAdapterOfCacheEntryEntity = object : EntityInsertAdapter<CacheEntryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `api_cache` (`cacheKey`,`jsonPayload`,`updatedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CacheEntryEntity) {
        statement.bindText(1, entity.cacheKey)
        statement.bindText(2, entity.jsonPayload)
        statement.bindLong(3, entity.updatedAt)
      }
    }
  }

  /**
   * Runs as a write (isReadOnly false) inside a transaction, so the replace commits or rolls back
   * as one unit.
   */
  public override suspend fun upsert(entry: CacheEntryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCacheEntryEntity.insert(_connection, entry)
  }

  public override suspend fun getByKey(key: String): CacheEntryEntity? {
    val _sql: String = "SELECT * FROM api_cache WHERE cacheKey = ? LIMIT 1"
    // Read-only access, with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Column indices are looked up by name, and the lookup throws if a column is absent from
        // the result.
        val _columnIndexOfCacheKey: Int = getColumnIndexOrThrow(_stmt, "cacheKey")
        val _columnIndexOfJsonPayload: Int = getColumnIndexOrThrow(_stmt, "jsonPayload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CacheEntryEntity?
        if (_stmt.step()) {
          val _tmpCacheKey: String
          _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
          val _tmpJsonPayload: String
          _tmpJsonPayload = _stmt.getText(_columnIndexOfJsonPayload)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CacheEntryEntity(_tmpCacheKey,_tmpJsonPayload,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a lookup or read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
