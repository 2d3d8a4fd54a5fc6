/*
 * Wraps SQLDelight statements over the AprsDigipeaterEntity table. A caller runs ensure to create
 * a zero-count row, then addWide1 or addWide2 bumps one counter and stamps lastSeenMs, and
 * selectByCall reads the row back. Every write notifies under the table name that
 * SelectByCallQuery listens on, so live selectByCall queries re-run after any change.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AprsDigipeaterQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are passed to the mapper in select order; each getter is asserted non-null, so a null
   * column throws.
   */
  public fun <T : Any> selectByCall(callSsid: String, mapper: (
    callSsid: String,
    wide1Count: Long,
    wide2Count: Long,
    lastSeenMs: Long,
  ) -> T): Query<T> = SelectByCallQuery(callSsid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectByCall(callSsid: String): Query<AprsDigipeaterEntity> = selectByCall(callSsid) { callSsid_, wide1Count, wide2Count, lastSeenMs ->
    AprsDigipeaterEntity(
      callSsid_,
      wide1Count,
      wide2Count,
      lastSeenMs
    )
  }

  /**
   * INSERT OR IGNORE leaves an existing row alone, keeping its counts and earlier lastSeenMs; only
   * a new row starts at zero counts.
   */
  public fun ensure(callSsid: String, lastSeenMs: Long) {
    driver.execute(-422478151, """INSERT OR IGNORE INTO AprsDigipeaterEntity (callSsid, wide1Count, wide2Count, lastSeenMs) VALUES (?, 0, 0, ?)""", 2) {
          bindString(0, callSsid)
          bindLong(1, lastSeenMs)
        }
    notifyQueries(-422478151) { emit ->
      emit("AprsDigipeaterEntity")
    }
  }

  /**
   * The UPDATE changes nothing when no row matches callSsid, so ensure must run first; for
   * example, ensure followed by two addWide1 calls leaves wide1Count at 2 and lastSeenMs at the
   * second nowMs.
   */
  public fun addWide1(nowMs: Long, callSsid: String) {
    driver.execute(-1398395048, """UPDATE AprsDigipeaterEntity SET wide1Count = wide1Count + 1, lastSeenMs = ? WHERE callSsid = ?""", 2) {
          bindLong(0, nowMs)
          bindString(1, callSsid)
        }
    notifyQueries(-1398395048) { emit ->
      emit("AprsDigipeaterEntity")
    }
  }

  /**
   * Same as addWide1, but increments wide2Count instead.
   */
  public fun addWide2(nowMs: Long, callSsid: String) {
    driver.execute(-1398395047, """UPDATE AprsDigipeaterEntity SET wide2Count = wide2Count + 1, lastSeenMs = ? WHERE callSsid = ?""", 2) {
          bindLong(0, nowMs)
          bindString(1, callSsid)
        }
    notifyQueries(-1398395047) { emit ->
      emit("AprsDigipeaterEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(-864100453, """DELETE FROM AprsDigipeaterEntity""", 0)
    notifyQueries(-864100453) { emit ->
      emit("AprsDigipeaterEntity")
    }
  }

  /**
   * Keeps callSsid so every re-execution after a notification binds the same call again.
   */
  private inner class SelectByCallQuery<out T : Any>(
    public val callSsid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AprsDigipeaterEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AprsDigipeaterEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(162809260, """SELECT AprsDigipeaterEntity.callSsid, AprsDigipeaterEntity.wide1Count, AprsDigipeaterEntity.wide2Count, AprsDigipeaterEntity.lastSeenMs FROM AprsDigipeaterEntity WHERE callSsid = ?""", mapper, 1) {
      bindString(0, callSsid)
    }

    override fun toString(): String = "AprsDigipeater.sq:selectByCall"
  }
}
