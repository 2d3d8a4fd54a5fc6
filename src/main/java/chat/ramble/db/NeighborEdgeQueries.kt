/*
 * Reads and writes rows of the NeighborEdgeEntity table through a SQLDelight driver, using
 * positional binds and positional cursor reads. Reads return lazy Query objects that register
 * listeners on the table name, and every write then calls notifyQueries with that same name. Any
 * insert or delete therefore prompts every live selectForNetwork and selectOne query to re-run,
 * whatever network it covers. Writes may run inside transactions inherited from TransacterImpl.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import chat.ramble.db.neighborEdge.SelectForNetwork

public class NeighborEdgeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor indices follow the SELECT column list, which leaves out networkId, so index 0 is
   * fromHex. The two nullable columns, snrMean and snrUpdatedMs, skip the !! so that SQL NULL
   * reaches the mapper as null.
   */
  public fun <T : Any> selectForNetwork(networkId: String, mapper: (
    fromHex: String,
    toHex: String,
    lastSeenMs: Long,
    observationCount: Long,
    snrMean: Double?,
    snrCount: Long,
    snrUpdatedMs: Long?,
  ) -> T): Query<T> = SelectForNetworkQuery(networkId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  /**
   * Maps each row into the SelectForNetwork row type rather than the entity, since the network id
   * is already known from the argument.
   */
  public fun selectForNetwork(networkId: String): Query<SelectForNetwork> =
      selectForNetwork(networkId) { fromHex, toHex, lastSeenMs, observationCount, snrMean, snrCount,
        snrUpdatedMs ->
    SelectForNetwork(
      fromHex,
      toHex,
      lastSeenMs,
      observationCount,
      snrMean,
      snrCount,
      snrUpdatedMs
    )
  }

  /**
   * Here the SELECT includes networkId, so every index is one higher than in selectForNetwork;
   * reordering the columns in the SQL would silently shift these reads.
   */
  public fun <T : Any> selectOne(
    networkId: String,
    fromHex: String,
    toHex: String,
    mapper: (
      networkId: String,
      fromHex: String,
      toHex: String,
      lastSeenMs: Long,
      observationCount: Long,
      snrMean: Double?,
      snrCount: Long,
      snrUpdatedMs: Long?,
    ) -> T,
  ): Query<T> = SelectOneQuery(networkId, fromHex, toHex) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Builds the full entity from the single matching row; the result is empty when no edge matches
   * all three keys.
   */
  public fun selectOne(
    networkId: String,
    fromHex: String,
    toHex: String,
  ): Query<NeighborEdgeEntity> = selectOne(networkId, fromHex, toHex) { networkId_, fromHex_, toHex_,
      lastSeenMs, observationCount, snrMean, snrCount, snrUpdatedMs ->
    NeighborEdgeEntity(
      networkId_,
      fromHex_,
      toHex_,
      lastSeenMs,
      observationCount,
      snrMean,
      snrCount,
      snrUpdatedMs
    )
  }

  /**
   * The statement writes every column exactly as passed and increments nothing, so
   * observationCount, snrMean and snrCount must already hold their final merged values.
   */
  public fun upsert(
    networkId: String,
    fromHex: String,
    toHex: String,
    lastSeenMs: Long,
    observationCount: Long,
    snrMean: Double?,
    snrCount: Long,
    snrUpdatedMs: Long?,
  ) {
    // With INSERT OR REPLACE, a row that breaks a uniqueness constraint is deleted and the new row
    // takes its place whole. Bind indices 0 to 7 follow the VALUES placeholders in order.
    driver.execute(-2029399379, """
        |INSERT OR REPLACE INTO NeighborEdgeEntity (
        |    networkId, fromHex, toHex, lastSeenMs, observationCount, snrMean, snrCount, snrUpdatedMs
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, networkId)
          bindString(1, fromHex)
          bindString(2, toHex)
          bindLong(3, lastSeenMs)
          bindLong(4, observationCount)
          bindDouble(5, snrMean)
          bindLong(6, snrCount)
          bindLong(7, snrUpdatedMs)
        }
    // Emitting the table name wakes the listeners that the query classes registered under it, so
    // observers re-read after the write.
    notifyQueries(-2029399379) { emit ->
      emit("NeighborEdgeEntity")
    }
  }

  public fun deleteForNetwork(networkId: String) {
    driver.execute(-1008198354, """DELETE FROM NeighborEdgeEntity WHERE networkId = ?""", 1) {
          bindString(0, networkId)
        }
    notifyQueries(-1008198354) { emit ->
      emit("NeighborEdgeEntity")
    }
  }

  /**
   * The comparison is strict. With a cutoff of 1000, a row last seen at 999 is removed and a row
   * last seen at 1000 is kept.
   */
  public fun deleteOlderThan(cutoffMs: Long) {
    driver.execute(1076151212, """DELETE FROM NeighborEdgeEntity WHERE lastSeenMs < ?""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(1076151212) { emit ->
      emit("NeighborEdgeEntity")
    }
  }

  /**
   * Passes zero parameters and no binder because the statement has no placeholders.
   */
  public fun deleteAll() {
    driver.execute(-827456072, """DELETE FROM NeighborEdgeEntity""", 0)
    notifyQueries(-827456072) { emit ->
      emit("NeighborEdgeEntity")
    }
  }

  /**
   * Listens on the whole table, so a write to any network also triggers a re-run here.
   */
  private inner class SelectForNetworkQuery<out T : Any>(
    public val networkId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("NeighborEdgeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NeighborEdgeEntity", listener = listener)
    }

    /**
     * Binds the stored networkId each time the query runs, so re-runs after a notification use the
     * same filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(839818047, """
    |SELECT fromHex, toHex, lastSeenMs, observationCount, snrMean, snrCount, snrUpdatedMs
    |FROM NeighborEdgeEntity WHERE networkId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, networkId)
    }

    override fun toString(): String = "NeighborEdge.sq:selectForNetwork"
  }

  /**
   * Keeps the three key values so that every re-execution looks up the same edge.
   */
  private inner class SelectOneQuery<out T : Any>(
    public val networkId: String,
    public val fromHex: String,
    public val toHex: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("NeighborEdgeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NeighborEdgeEntity", listener = listener)
    }

    /**
     * The three binds fill the WHERE placeholders in order: networkId first, then fromHex, then
     * toHex.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2110258572, """
    |SELECT NeighborEdgeEntity.networkId, NeighborEdgeEntity.fromHex, NeighborEdgeEntity.toHex, NeighborEdgeEntity.lastSeenMs, NeighborEdgeEntity.observationCount, NeighborEdgeEntity.snrMean, NeighborEdgeEntity.snrCount, NeighborEdgeEntity.snrUpdatedMs FROM NeighborEdgeEntity
    |WHERE networkId = ? AND fromHex = ? AND toHex = ?
    """.trimMargin(), mapper, 3) {
      bindString(0, networkId)
      bindString(1, fromHex)
      bindString(2, toHex)
    }

    override fun toString(): String = "NeighborEdge.sq:selectOne"
  }
}
