/*
 * Wraps the SQL for PacketCountHourlyEntity, which holds a packet count and a duplicate count per
 * network and hourly bucket start. Writes take a node id and resolve it to that node's networkId
 * through NodeEntity, while both selects take the networkId directly. ensureForNode must create
 * the zero row before addForNode or addDuplicatesForNode can change it. All writes notify
 * listeners on the PacketCountHourlyEntity table, and both query objects watch that table.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import chat.ramble.db.packetCountHourly.SelectForNetwork

public class PacketCountHourlyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 maps to bucketStartMs and column 1 to duplicates; the !! throws if either reads as
   * NULL.
   */
  public fun <T : Any> selectDuplicatesForNetwork(
    networkId: String,
    sinceMs: Long,
    mapper: (bucketStartMs: Long, duplicates: Long) -> T,
  ): Query<T> = SelectDuplicatesForNetworkQuery(networkId, sinceMs) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectDuplicatesForNetwork(networkId: String, sinceMs: Long): Query<SelectDuplicatesForNetwork> =
      selectDuplicatesForNetwork(networkId, sinceMs) { bucketStartMs, duplicates ->
    SelectDuplicatesForNetwork(
      bucketStartMs,
      duplicates
    )
  }

  /**
   * Uses the same positional mapping as the duplicates select, but column 1 is count.
   */
  public fun <T : Any> selectForNetwork(
    networkId: String,
    sinceMs: Long,
    mapper: (bucketStartMs: Long, count: Long) -> T,
  ): Query<T> = SelectForNetworkQuery(networkId, sinceMs) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectForNetwork(networkId: String, sinceMs: Long): Query<SelectForNetwork> =
      selectForNetwork(networkId, sinceMs) { bucketStartMs, count ->
    SelectForNetwork(
      bucketStartMs,
      count
    )
  }

  /**
   * Inserts only when the node exists and has a networkId; otherwise the SELECT yields no rows and
   * nothing is written. Nodes in the same network share one row per bucket.
   */
  public fun ensureForNode(bucketStartMs: Long, nodeId: String) {
    driver.execute(-805603480, """
        |INSERT OR IGNORE INTO PacketCountHourlyEntity (networkId, bucketStartMs, count)
        |SELECT networkId, ?, 0 FROM NodeEntity
        |WHERE id = ? AND networkId IS NOT NULL
        """.trimMargin(), 2) {
          bindLong(0, bucketStartMs)
          bindString(1, nodeId)
        }
    notifyQueries(-805603480) { emit ->
      emit("PacketCountHourlyEntity")
    }
  }

  public fun addForNode(
    amount: Long,
    bucketStartMs: Long,
    nodeId: String,
  ) {
    // The scalar subquery gives NULL when the node is missing or has no network, and networkId =
    // NULL is never true, so no row changes. For example, ensureForNode(b, n) then addForNode(5,
    // b, n) leaves count 5 in bucket b for n's network.
    driver.execute(-1558131377, """
        |UPDATE PacketCountHourlyEntity SET count = count + ?
        |WHERE bucketStartMs = ?
        |  AND networkId = (SELECT networkId FROM NodeEntity WHERE id = ?)
        """.trimMargin(), 3) {
          bindLong(0, amount)
          bindLong(1, bucketStartMs)
          bindString(2, nodeId)
        }
    notifyQueries(-1558131377) { emit ->
      emit("PacketCountHourlyEntity")
    }
  }

  public fun addDuplicatesForNode(
    amount: Long,
    bucketStartMs: Long,
    nodeId: String,
  ) {
    // Uses the same node-to-network lookup as addForNode but adds to duplicates and leaves count
    // unchanged.
    driver.execute(-535342489, """
        |UPDATE PacketCountHourlyEntity SET duplicates = duplicates + ?
        |WHERE bucketStartMs = ?
        |  AND networkId = (SELECT networkId FROM NodeEntity WHERE id = ?)
        """.trimMargin(), 3) {
          bindLong(0, amount)
          bindLong(1, bucketStartMs)
          bindString(2, nodeId)
        }
    notifyQueries(-535342489) { emit ->
      emit("PacketCountHourlyEntity")
    }
  }

  public fun trimByAge(cutoffMs: Long) {
    // The comparison is strictly less than, so the bucket starting exactly at cutoffMs is kept.
    driver.execute(-461987135, """DELETE FROM PacketCountHourlyEntity WHERE bucketStartMs < ?""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(-461987135) { emit ->
      emit("PacketCountHourlyEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(-310126447, """DELETE FROM PacketCountHourlyEntity""", 0)
    notifyQueries(-310126447) { emit ->
      emit("PacketCountHourlyEntity")
    }
  }

  /**
   * Keeps networkId and sinceMs so that every re-execution after a table change reruns the same
   * filter.
   */
  private inner class SelectDuplicatesForNetworkQuery<out T : Any>(
    public val networkId: String,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PacketCountHourlyEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PacketCountHourlyEntity", listener = listener)
    }

    /**
     * Applies the same filter and ascending bucket order as selectForNetwork but reads duplicates
     * instead of count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-839437330, """
    |SELECT bucketStartMs, duplicates FROM PacketCountHourlyEntity
    |WHERE networkId = ? AND bucketStartMs >= ?
    |ORDER BY bucketStartMs
    """.trimMargin(), mapper, 2) {
      bindString(0, networkId)
      bindLong(1, sinceMs)
    }

    override fun toString(): String = "PacketCountHourly.sq:selectDuplicatesForNetwork"
  }

  private inner class SelectForNetworkQuery<out T : Any>(
    public val networkId: String,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PacketCountHourlyEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PacketCountHourlyEntity", listener = listener)
    }

    /**
     * Returns buckets at or after sinceMs in ascending order; an unknown network yields an empty
     * result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1850184262, """
    |SELECT bucketStartMs, count FROM PacketCountHourlyEntity
    |WHERE networkId = ? AND bucketStartMs >= ?
    |ORDER BY bucketStartMs
    """.trimMargin(), mapper, 2) {
      bindString(0, networkId)
      bindLong(1, sinceMs)
    }

    override fun toString(): String = "PacketCountHourly.sq:selectForNetwork"
  }
}
