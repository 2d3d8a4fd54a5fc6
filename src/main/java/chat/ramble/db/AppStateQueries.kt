/*
 * Key-value access to the AppStateEntity table through a SqlDriver. Reads come back as Query
 * objects that run their SQL each time they execute and listen on the table name. Writes run at
 * once and then notify that table name, so every live get or prefix query re-runs after any write
 * made here.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class AppStateQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Returns the value column of rows whose key matches; the !! throws if a stored value is NULL.
     */
    fun get(key: String): Query<String> = GetQuery(key) { cursor ->
      cursor.getString(0)!!
    }

    /**
     * Column 0 is key and column 1 is value, both passed to the caller's mapper; either being NULL
     * throws at the !!.
     */
    fun <T : Any> selectByPrefix(prefix: String, mapper: (key: String, value_: String) -> T): Query<T> = SelectByPrefixQuery(prefix) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!
      )
    }

    /**
     * Default mapper; the SQL column value becomes the value_ field.
     */
    fun selectByPrefix(prefix: String): Query<AppStateEntity> = selectByPrefix(prefix) { key, value_ ->
      AppStateEntity(
        key,
        value_
      )
    }

    fun upsert(key: String, value_: String) {
      // INSERT OR REPLACE deletes any row that conflicts on a unique constraint before inserting.
      // So if key is unique, the old value is overwritten.
      driver.execute(216668430, """INSERT OR REPLACE INTO AppStateEntity (key, value) VALUES (?, ?)""", 2) {
            bindString(0, key)
            bindString(1, value_)
          }
      notifyQueries(216668430) { emit ->
        emit("AppStateEntity")
      }
    }

    fun deleteByKey(key: String) {
      driver.execute(439916318, """DELETE FROM AppStateEntity WHERE key = ?""", 1) {
            bindString(0, key)
          }
      notifyQueries(439916318) { emit ->
        emit("AppStateEntity")
      }
    }

    fun deleteAll() {
      driver.execute(483137463, """DELETE FROM AppStateEntity""", 0)
      notifyQueries(483137463) { emit ->
        emit("AppStateEntity")
      }
    }

    private inner class GetQuery<out T : Any>(
      val key: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Listening by table name means any write to the table triggers this query, not only writes
       * to its own key.
       */
      override fun addListener(listener: Listener) {
        driver.addListener("AppStateEntity", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("AppStateEntity", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1838592983, """SELECT value FROM AppStateEntity WHERE key = ?""", mapper, 1) {
        bindString(0, key)
      }

      override fun toString(): String = "AppState.sq:get"
    }

    private inner class SelectByPrefixQuery<out T : Any>(
      val prefix: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("AppStateEntity", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("AppStateEntity", listener = listener)
      }

      /**
       * The '%' is appended in SQL, so prefix "ui." matches "ui.theme". Any % or _ inside the
       * prefix also acts as a LIKE wildcard.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(466770884, """SELECT key, value FROM AppStateEntity WHERE key LIKE ? || '%'""", mapper, 1) {
        bindString(0, prefix)
      }

      override fun toString(): String = "AppState.sq:selectByPrefix"
    }
}
