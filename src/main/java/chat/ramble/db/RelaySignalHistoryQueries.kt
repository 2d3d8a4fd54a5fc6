/*
 * Reads and writes relay signal samples (rssi and snr, both optional) for the
 * RelaySignalSampleEntity table, keyed by network, node and relay. The read methods return Query
 * objects whose listeners are attached to that table. Every write method runs one SQL statement
 * through the driver and then calls notifyQueries with the table name. That call makes any live
 * hasSampleSince or latestSamplesForNetwork query re-run.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import chat.ramble.db.relaySignalHistory.LatestSamplesForNetwork

public class RelaySignalHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * EXISTS always yields a single 0 or 1, so the non-null assertion holds. The check is strict: a
   * sample stamped exactly at sinceMs does not count.
   */
  public fun hasSampleSince(
    networkId: String,
    relayHex: String,
    sinceMs: Long,
  ): Query<Boolean> = HasSampleSinceQuery(networkId, relayHex, sinceMs) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Columns are read by position 0 to 3, matching the SELECT order; rssi and snr stay nullable.
   * The limit caps the total rows across all relays of the network, not the rows per relay.
   */
  public fun <T : Any> latestSamplesForNetwork(
    networkId: String,
    sinceMs: Long,
    limit: Long,
    mapper: (
      relayHex: String,
      timestampMs: Long,
      rssi: Long?,
      snr: Double?,
    ) -> T,
  ): Query<T> = LatestSamplesForNetworkQuery(networkId, sinceMs, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getDouble(3)
    )
  }

  /**
   * Same query as above, with each row wrapped in the LatestSamplesForNetwork data class.
   */
  public fun latestSamplesForNetwork(
    networkId: String,
    sinceMs: Long,
    limit: Long,
  ): Query<LatestSamplesForNetwork> = latestSamplesForNetwork(networkId, sinceMs, limit) {
      relayHex, timestampMs, rssi, snr ->
    LatestSamplesForNetwork(
      relayHex,
      timestampMs,
      rssi,
      snr
    )
  }

  public fun insert(
    id: String,
    networkId: String,
    nodeId: String,
    relayHex: String,
    timestampMs: Long,
    rssi: Long?,
    snr: Double?,
  ) {
    // With OR IGNORE, a row that hits a constraint conflict is skipped without error. Listeners
    // are still notified afterwards.
    driver.execute(2127797859, """
    |INSERT OR IGNORE INTO RelaySignalSampleEntity
    |(id, networkId, nodeId, relayHex, timestampMs, rssi, snr)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, networkId)
          bindString(2, nodeId)
          bindString(3, relayHex)
          bindLong(4, timestampMs)
          // A null rssi or snr is bound as SQL NULL.
          bindLong(5, rssi)
          bindDouble(6, snr)
        }
    // Wakes every query listening on RelaySignalSampleEntity, so they re-execute with fresh data.
    notifyQueries(2127797859) { emit ->
      emit("RelaySignalSampleEntity")
    }
  }

  public fun trimByCount(
    networkId: String,
    relayHex: String,
    keep: Long,
  ) {
    // Keeps only the newest keep samples for one network and relay pair. For example, with 5 rows
    // and keep = 3, the 2 oldest are deleted; keep = 0 deletes them all.
    driver.execute(-532223220, """
    |DELETE FROM RelaySignalSampleEntity
    |WHERE networkId = ? AND relayHex = ? AND id NOT IN (
    |    SELECT id FROM RelaySignalSampleEntity
    |    WHERE networkId = ? AND relayHex = ?
    |    ORDER BY timestampMs DESC LIMIT ?
    |)
    """.trimMargin(), 5) {
          bindString(0, networkId)
          bindString(1, relayHex)
          // The subquery repeats the same filter, so networkId and relayHex are bound a second
          // time.
          bindString(2, networkId)
          bindString(3, relayHex)
          bindLong(4, keep)
        }
    notifyQueries(-532223220) { emit ->
      emit("RelaySignalSampleEntity")
    }
  }

  public fun trimByAge(
    networkId: String,
    relayHex: String,
    cutoffMs: Long,
  ) {
    // The comparison is strict, so a sample exactly at cutoffMs survives.
    driver.execute(-322343364, """
    |DELETE FROM RelaySignalSampleEntity
    |WHERE networkId = ? AND relayHex = ? AND timestampMs < ?
    """.trimMargin(), 3) {
          bindString(0, networkId)
          bindString(1, relayHex)
          bindLong(2, cutoffMs)
        }
    notifyQueries(-322343364) { emit ->
      emit("RelaySignalSampleEntity")
    }
  }

  public fun trimAllByAge(cutoffMs: Long) {
    // Age trim across every network and relay at once.
    driver.execute(1417805427, """DELETE FROM RelaySignalSampleEntity WHERE timestampMs < ?""",
        1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(1417805427) { emit ->
      emit("RelaySignalSampleEntity")
    }
  }

  public fun deleteForNetwork(networkId: String) {
    // Deletes a network's samples regardless of node or relay.
    driver.execute(-816547750, """DELETE FROM RelaySignalSampleEntity WHERE networkId = ?""", 1) {
          bindString(0, networkId)
        }
    notifyQueries(-816547750) { emit ->
      emit("RelaySignalSampleEntity")
    }
  }

  public fun deleteForNode(nodeId: String) {
    // Deletes every sample seen from this node, in all networks.
    driver.execute(816127830, """DELETE FROM RelaySignalSampleEntity WHERE nodeId = ?""", 1) {
          bindString(0, nodeId)
        }
    notifyQueries(816127830) { emit ->
      emit("RelaySignalSampleEntity")
    }
  }

  public fun deleteAll() {
    // Deletes every row, and listeners are still notified.
    driver.execute(-170482676, """DELETE FROM RelaySignalSampleEntity""", 0)
    notifyQueries(-170482676) { emit ->
      emit("RelaySignalSampleEntity")
    }
  }

  /**
   * Holds its bind arguments so that each re-execution after a table change runs with the same
   * filter.
   */
  private inner class HasSampleSinceQuery<out T : Any>(
    public val networkId: String,
    public val relayHex: String,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("RelaySignalSampleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("RelaySignalSampleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1177840224, """
        |SELECT EXISTS(
        |    SELECT 1 FROM RelaySignalSampleEntity
        |    WHERE networkId = ? AND relayHex = ? AND timestampMs > ?
        |)
        """.trimMargin(), mapper, 3) {
      bindString(0, networkId)
      bindString(1, relayHex)
      bindLong(2, sinceMs)
    }

    override fun toString(): String = "RelaySignalHistory.sq:hasSampleSince"
  }

  private inner class LatestSamplesForNetworkQuery<out T : Any>(
    public val networkId: String,
    public val sinceMs: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("RelaySignalSampleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("RelaySignalSampleEntity", listener = listener)
    }

    /**
     * Uses >= where hasSampleSince uses >, so a sample at exactly sinceMs appears here but does
     * not count there. Rows come out newest first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-90504483,
        """
        |SELECT relayHex, timestampMs, rssi, snr
        |FROM RelaySignalSampleEntity
        |WHERE networkId = ? AND timestampMs >= ?
        |ORDER BY timestampMs DESC LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, networkId)
      bindLong(1, sinceMs)
      bindLong(2, limit)
    }

    override fun toString(): String = "RelaySignalHistory.sq:latestSamplesForNetwork"
  }
}
