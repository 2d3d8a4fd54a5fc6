/*
 * Wraps SQL over the HopSampleEntity table, which holds a per-contact series of hop counts with
 * optional network and node ids. The two reads return Query objects whose listeners attach to the
 * table name. Every write runs one statement through the driver and then calls notifyQueries with
 * that same table name, so live queries re-execute. Writes cover inserting, pruning by count or
 * age, deleting per contact, and moving samples to another contact id.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class HopSampleHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in the SELECT order, and both are asserted non-null; the query
   * yields at most one row, the newest sample.
   */
  public fun <T : Any> latestForContact(contactId: String, mapper: (timestampMs: Long, hops: Long) -> T): Query<T> = LatestForContactQuery(contactId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun latestForContact(contactId: String): Query<LatestForContact> = latestForContact(contactId) { timestampMs, hops ->
    LatestForContact(
      timestampMs,
      hops
    )
  }

  /**
   * The mapper receives all six columns in table order, and networkId and nodeId stay nullable.
   */
  public fun <T : Any> selectForContactSince(
    contactId: String,
    sinceMs: Long,
    limit: Long,
    mapper: (
      id: String,
      contactId: String,
      timestampMs: Long,
      hops: Long,
      networkId: String?,
      nodeId: String?,
    ) -> T,
  ): Query<T> = SelectForContactSinceQuery(contactId, sinceMs, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public fun selectForContactSince(
    contactId: String,
    sinceMs: Long,
    limit: Long,
  ): Query<HopSampleEntity> = selectForContactSince(contactId, sinceMs, limit) { id, contactId_, timestampMs, hops, networkId, nodeId ->
    HopSampleEntity(
      id,
      contactId_,
      timestampMs,
      hops,
      networkId,
      nodeId
    )
  }

  public fun insert(
    id: String,
    contactId: String,
    timestampMs: Long,
    hops: Long,
    networkId: String?,
    nodeId: String?,
  ) {
    // OR IGNORE makes a row that violates a table constraint get silently dropped instead of
    // throwing.
    driver.execute(-121690327, """
        |INSERT OR IGNORE INTO HopSampleEntity
        |(id, contactId, timestampMs, hops, networkId, nodeId)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, contactId)
          bindLong(2, timestampMs)
          bindLong(3, hops)
          bindString(4, networkId)
          bindString(5, nodeId)
        }
    // This fires listeners registered by both query classes, since they all listen on
    // "HopSampleEntity".
    notifyQueries(-121690327) { emit ->
      emit("HopSampleEntity")
    }
  }

  public fun trimByCount(contactId: String, keep: Long) {
    // The subquery takes the timestamp of the keep-th newest sample, and only strictly older
    // rows are deleted. With timestamps 50,40,30,20,10 and keep=3, OFFSET 2 yields 30, so 20 and
    // 10 go. Rows tied with 30 survive, so more than keep rows may remain. With fewer than keep
    // rows the subquery is NULL, the comparison is never true, and nothing is deleted.
    driver.execute(1177546246, """
        |DELETE FROM HopSampleEntity
        |WHERE contactId = ? AND timestampMs < (
        |    SELECT timestampMs FROM HopSampleEntity WHERE contactId = ?
        |    ORDER BY timestampMs DESC LIMIT 1 OFFSET ?
        |)
        """.trimMargin(), 3) {
          // contactId is bound twice because it appears in both the outer WHERE and the subquery.
          bindString(0, contactId)
          bindString(1, contactId)
          bindLong(2, keep - 1)
        }
    notifyQueries(1177546246) { emit ->
      emit("HopSampleEntity")
    }
  }

  public fun trimByAge(contactId: String, cutoffMs: Long) {
    // The comparison is strict, so a sample stamped exactly at cutoffMs is kept.
    driver.execute(-450173002, """
        |DELETE FROM HopSampleEntity
        |WHERE contactId = ? AND timestampMs < ?
        """.trimMargin(), 2) {
          bindString(0, contactId)
          bindLong(1, cutoffMs)
        }
    notifyQueries(-450173002) { emit ->
      emit("HopSampleEntity")
    }
  }

  public fun trimAllByAge(cutoffMs: Long) {
    // Unlike trimByAge, this prunes every contact at once.
    driver.execute(-1413915975, """DELETE FROM HopSampleEntity WHERE timestampMs < ?""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(-1413915975) { emit ->
      emit("HopSampleEntity")
    }
  }

  public fun deleteForContact(contactId: String) {
    driver.execute(-1842476142, """DELETE FROM HopSampleEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(-1842476142) { emit ->
      emit("HopSampleEntity")
    }
  }

  public fun renameContactId(newId: String, oldId: String) {
    // Arguments are bound new-then-old to match the SET-before-WHERE order, so swapping them at a
    // call site silently renames the wrong way.
    driver.execute(1423994189, """UPDATE HopSampleEntity SET contactId = ? WHERE contactId = ?""", 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(1423994189) { emit ->
      emit("HopSampleEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(-298312314, """DELETE FROM HopSampleEntity""", 0)
    notifyQueries(-298312314) { emit ->
      emit("HopSampleEntity")
    }
  }

  private inner class LatestForContactQuery<out T : Any>(
    public val contactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("HopSampleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("HopSampleEntity", listener = listener)
    }

    /**
     * Descending order with LIMIT 1 picks the newest sample; an unknown contact yields no row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-135105938, """
    |SELECT timestampMs, hops FROM HopSampleEntity
    |WHERE contactId = ?
    |ORDER BY timestampMs DESC LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, contactId)
    }

    override fun toString(): String = "HopSampleHistory.sq:latestForContact"
  }

  private inner class SelectForContactSinceQuery<out T : Any>(
    public val contactId: String,
    public val sinceMs: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("HopSampleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("HopSampleEntity", listener = listener)
    }

    /**
     * sinceMs is inclusive, and LIMIT keeps the newest rows first, so older in-window samples are
     * cut when the cap is hit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-150861993, """
    |SELECT HopSampleEntity.id, HopSampleEntity.contactId, HopSampleEntity.timestampMs, HopSampleEntity.hops, HopSampleEntity.networkId, HopSampleEntity.nodeId FROM HopSampleEntity
    |WHERE contactId = ? AND timestampMs >= ?
    |ORDER BY timestampMs DESC LIMIT ?
    """.trimMargin(), mapper, 3) {
      bindString(0, contactId)
      bindLong(1, sinceMs)
      bindLong(2, limit)
    }

    override fun toString(): String = "HopSampleHistory.sq:selectForContactSince"
  }
}
