/*
 * Implements FavoriteChargerDao over a RoomDatabase. Writes go through performSuspending inside
 * transactions. The two observe queries are wrapped by createFlow, which watches the
 * favorite_chargers table and reruns the query after it changes, so an insert or deleteById makes
 * both flows emit fresh results. Each query prepares its statement, binds arguments from index 1,
 * reads values by column index and closes the statement in finally.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ConvertSuspendToFlow", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class FavoriteChargerDao_Impl(
  __db: RoomDatabase,
) : FavoriteChargerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFavoriteChargerEntity: EntityInsertAdapter<FavoriteChargerEntity>
  init {
    this.__db = __db
    // REPLACE means inserting an existing id overwrites its payload and savedAt. A re-saved
    // charger with a newer savedAt therefore moves to the top of observeAll.
    this.__insertAdapterOfFavoriteChargerEntity = object : EntityInsertAdapter<FavoriteChargerEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `favorite_chargers` (`id`,`jsonPayload`,`savedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteChargerEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.jsonPayload)
        statement.bindLong(3, entity.savedAt)
      }
    }
  }

  public override suspend fun insert(entity: FavoriteChargerEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfFavoriteChargerEntity.insert(_connection, entity)
  }

  public override fun observeAll(): Flow<List<FavoriteChargerEntity>> {
    val _sql: String = "SELECT * FROM favorite_chargers ORDER BY savedAt DESC"
    // The array of table names ties re-emission to changes in favorite_chargers. The false
    // argument means the query runs outside a transaction.
    return createFlow(__db, false, arrayOf("favorite_chargers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJsonPayload: Int = getColumnIndexOrThrow(_stmt, "jsonPayload")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: MutableList<FavoriteChargerEntity> = mutableListOf()
        // Collects every row. An empty table gives an empty list, not null.
        while (_stmt.step()) {
          val _item: FavoriteChargerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJsonPayload: String
          _tmpJsonPayload = _stmt.getText(_columnIndexOfJsonPayload)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _item = FavoriteChargerEntity(_tmpId,_tmpJsonPayload,_tmpSavedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeIsFavorite(id: String): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorite_chargers WHERE id = ?)"
    return createFlow(__db, false, arrayOf("favorite_chargers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS returns one integer column, and nonzero means the id is saved. For example, a
          // saved id gives 1, hence true.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // If no row comes back, the id is reported as not saved.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM favorite_chargers WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step runs the DELETE. Deleting an absent id changes no rows and does not throw.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
