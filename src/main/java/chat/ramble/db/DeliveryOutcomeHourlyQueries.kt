/*
 * Keeps per-network hourly delivery counters, with rows keyed by network and bucket start time.
 * Writers first call ensureForNode to create the bucket row for a node's network, then addForNode
 * to add deltas to it; the UPDATE never creates rows, so skipping the first call silently drops
 * the counts. Readers use selectForNetwork, whose Query listens on the DeliveryOutcomeHourlyEntity
 * table, so every write here, trimByAge and deleteAll re-notify it.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import chat.ramble.db.deliveryOutcomeHourly.SelectForNetwork

public class DeliveryOutcomeHourlyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets the seven columns in SELECT order; each getLong is force-unwrapped, so a NULL
   * counter in the table throws here.
   */
  public fun <T : Any> selectForNetwork(
    networkId: String,
    sinceMs: Long,
    mapper: (
      bucketStartMs: Long,
      firstTry: Long,
      retried: Long,
      unknownTries: Long,
      failed: Long,
      dmSent: Long,
      dmAcked: Long,
    ) -> T,
  ): Query<T> = SelectForNetworkQuery(networkId, sinceMs) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Same query, mapping each row into SelectForNetwork with the fields passed through unchanged.
   */
  public fun selectForNetwork(networkId: String, sinceMs: Long): Query<SelectForNetwork> =
      selectForNetwork(networkId, sinceMs) { bucketStartMs, firstTry, retried, unknownTries,
          failed, dmSent, dmAcked ->
    SelectForNetwork(
      bucketStartMs,
      firstTry,
      retried,
      unknownTries,
      failed,
      dmSent,
      dmAcked
    )
  }

  /**
   * Inserts a row only when the node exists and has a non-null networkId; otherwise the SELECT
   * yields no rows and nothing is inserted. OR IGNORE leaves an existing row for the same key
   * untouched, so calling this repeatedly for one bucket is harmless.
   */
  public fun ensureForNode(bucketStartMs: Long, nodeId: String) {
    driver.execute(763993521,
        """
    |INSERT OR IGNORE INTO DeliveryOutcomeHourlyEntity (networkId, bucketStartMs)
    |SELECT networkId, ? FROM NodeEntity
    |WHERE id = ? AND networkId IS NOT NULL
    """.trimMargin(), 2) {
      bindLong(0, bucketStartMs)
      bindString(1, nodeId)
    }
    // Notifying the table name lets open selectForNetwork queries re-run after the insert.
    notifyQueries(763993521) { emit ->
      emit("DeliveryOutcomeHourlyEntity")
    }
  }

  /**
   * Parameters are bound in SQL order: six deltas, then the bucket, then the node.
   */
  public fun addForNode(
    firstTry: Long,
    retried: Long,
    unknownTries: Long,
    failed: Long,
    dmSent: Long,
    dmAcked: Long,
    bucketStartMs: Long,
    nodeId: String,
  ) {
    // Each column gets its delta added; for example, firstTry 3 plus delta 1 stores 4. An unknown
    // node makes the subquery NULL, and networkId = NULL matches no row.
    driver.execute(1053848486,
        """
    |UPDATE DeliveryOutcomeHourlyEntity SET
    |    firstTry = firstTry + ?,
    |    retried = retried + ?,
    |    unknownTries = unknownTries + ?,
    |    failed = failed + ?,
    |    dmSent = dmSent + ?,
    |    dmAcked = dmAcked + ?
    |WHERE bucketStartMs = ?
    |  AND networkId = (SELECT networkId FROM NodeEntity WHERE id = ?)
    """.trimMargin(), 8) {
      bindLong(0, firstTry)
      bindLong(1, retried)
      bindLong(2, unknownTries)
      bindLong(3, failed)
      bindLong(4, dmSent)
      bindLong(5, dmAcked)
      bindLong(6, bucketStartMs)
      bindString(7, nodeId)
    }
    notifyQueries(1053848486) { emit ->
      emit("DeliveryOutcomeHourlyEntity")
    }
  }

  /**
   * The comparison is strict: with cutoff 3600000, a bucket starting at 0 is deleted and one
   * starting at 3600000 is kept.
   */
  public fun trimByAge(cutoffMs: Long) {
    driver.execute(1839027594,
        """DELETE FROM DeliveryOutcomeHourlyEntity WHERE bucketStartMs < ?""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(1839027594) { emit ->
      emit("DeliveryOutcomeHourlyEntity")
    }
  }

  /**
   * Removes every network's buckets.
   */
  public fun deleteAll() {
    driver.execute(1990888282, """DELETE FROM DeliveryOutcomeHourlyEntity""", 0)
    notifyQueries(1990888282) { emit ->
      emit("DeliveryOutcomeHourlyEntity")
    }
  }

  /**
   * Holds the bound arguments so that re-execution after a notification reuses the same networkId
   * and sinceMs.
   */
  private inner class SelectForNetworkQuery<out T : Any>(
    public val networkId: String,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DeliveryOutcomeHourlyEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DeliveryOutcomeHourlyEntity", listener = listener)
    }

    /**
     * sinceMs is inclusive, and rows come back oldest bucket first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1889477795,
        """
    |SELECT bucketStartMs, firstTry, retried, unknownTries, failed, dmSent, dmAcked FROM DeliveryOutcomeHourlyEntity
    |WHERE networkId = ? AND bucketStartMs >= ?
    |ORDER BY bucketStartMs
    """.trimMargin(), mapper, 2) {
      bindString(0, networkId)
      bindLong(1, sinceMs)
    }

    override fun toString(): String = "DeliveryOutcomeHourly.sq:selectForNetwork"
  }
}
