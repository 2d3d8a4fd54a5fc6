/*
 * Reads and writes relay-byte fingerprint rows through a SqlDriver: two lookups and three writes.
 * The lookups return Query objects that run their SQL only when executed, then map cursor columns
 * 0–7 in table order into either a caller's mapper or a RelayByteFingerprintEntity. Every write
 * calls notifyQueries with the table name "RelayByteFingerprintEntity". Both query classes
 * register listeners under that same name, so any live query reruns after any write.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class RelayByteFingerprintQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes must follow the SELECT column order. The !! asserts that columns 0–3, 5 and 7
   * are non-null. Columns 4 and 6 (rssiMean, snrMean) may be null and pass through unchanged.
   */
  public fun <T : Any> selectForNetworkAndNode(
    networkId: String,
    nodeId: String,
    mapper: (
      networkId: String,
      nodeId: String,
      relayByte: String,
      sampleCount: Long,
      rssiMean: Double?,
      rssiVar: Double,
      snrMean: Double?,
      updatedMs: Long,
    ) -> T,
  ): Query<T> = SelectForNetworkAndNodeQuery(networkId, nodeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6),
      cursor.getLong(7)!!
    )
  }

  /**
   * The lambda parameters carry a trailing underscore so they do not shadow this method's own
   * networkId and nodeId arguments.
   */
  public fun selectForNetworkAndNode(networkId: String, nodeId: String): Query<RelayByteFingerprintEntity> = selectForNetworkAndNode(networkId, nodeId) { networkId_, nodeId_, relayByte, sampleCount, rssiMean, rssiVar, snrMean, updatedMs ->
    RelayByteFingerprintEntity(
      networkId_,
      nodeId_,
      relayByte,
      sampleCount,
      rssiMean,
      rssiVar,
      snrMean,
      updatedMs
    )
  }

  /**
   * The mapping is the same as in selectForNetworkAndNode, with relayByte as an extra filter. The
   * returned Query lets the caller pick executeAsOneOrNull, executeAsList or a listener.
   */
  public fun <T : Any> selectOne(
    networkId: String,
    nodeId: String,
    relayByte: String,
    mapper: (
      networkId: String,
      nodeId: String,
      relayByte: String,
      sampleCount: Long,
      rssiMean: Double?,
      rssiVar: Double,
      snrMean: Double?,
      updatedMs: Long,
    ) -> T,
  ): Query<T> = SelectOneQuery(networkId, nodeId, relayByte) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6),
      cursor.getLong(7)!!
    )
  }

  public fun selectOne(
    networkId: String,
    nodeId: String,
    relayByte: String,
  ): Query<RelayByteFingerprintEntity> = selectOne(networkId, nodeId, relayByte) { networkId_,
      nodeId_, relayByte_, sampleCount, rssiMean, rssiVar, snrMean, updatedMs ->
    RelayByteFingerprintEntity(
      networkId_,
      nodeId_,
      relayByte_,
      sampleCount,
      rssiMean,
      rssiVar,
      snrMean,
      updatedMs
    )
  }

  /**
   * Nothing is merged in SQL. A row that collides on a unique key is replaced whole, so callers
   * must pass the already-accumulated sampleCount and statistics. For example, a stored row with
   * sampleCount 10 that is upserted with 1 ends with 1.
   */
  public fun upsert(
    networkId: String,
    nodeId: String,
    relayByte: String,
    sampleCount: Long,
    rssiMean: Double?,
    rssiVar: Double,
    snrMean: Double?,
    updatedMs: Long,
  ) {
    driver.execute(1_830_000_329, """
        |INSERT OR REPLACE INTO RelayByteFingerprintEntity (
        |    networkId, nodeId, relayByte, sampleCount, rssiMean, rssiVar, snrMean, updatedMs
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, networkId)
          bindString(1, nodeId)
          bindString(2, relayByte)
          bindLong(3, sampleCount)
          // rssiMean is nullable, so a null value is bound as SQL NULL. rssiVar, bound next, is
          // never null.
          bindDouble(4, rssiMean)
          bindDouble(5, rssiVar)
          bindDouble(6, snrMean)
          bindLong(7, updatedMs)
        }
    // The notification fires unconditionally, even if the statement changed nothing.
    notifyQueries(1_830_000_329) { emit ->
      emit("RelayByteFingerprintEntity")
    }
  }

  /**
   * Removes every node and relay byte under one network. Listeners on both query types are
   * notified even when no row matched.
   */
  public fun deleteForNetwork(networkId: String) {
    driver.execute(-728_732_086, """DELETE FROM RelayByteFingerprintEntity WHERE networkId = ?""", 1) {
          bindString(0, networkId)
        }
    notifyQueries(-728_732_086) { emit ->
      emit("RelayByteFingerprintEntity")
    }
  }

  public fun deleteAll() {
    // The statement has no placeholders, so the parameter count is 0 and no binder block is
    // passed.
    driver.execute(-1_725_268_964, """DELETE FROM RelayByteFingerprintEntity""", 0)
    notifyQueries(-1_725_268_964) { emit ->
      emit("RelayByteFingerprintEntity")
    }
  }

  /**
   * Listeners are keyed by table name, not by networkId or nodeId. A write for any node therefore
   * reruns every instance of this query.
   */
  private inner class SelectForNetworkAndNodeQuery<out T : Any>(
    public val networkId: String,
    public val nodeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RelayByteFingerprintEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RelayByteFingerprintEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(381_876_126, """
    |SELECT RelayByteFingerprintEntity.networkId, RelayByteFingerprintEntity.nodeId, RelayByteFingerprintEntity.relayByte, RelayByteFingerprintEntity.sampleCount, RelayByteFingerprintEntity.rssiMean, RelayByteFingerprintEntity.rssiVar, RelayByteFingerprintEntity.snrMean, RelayByteFingerprintEntity.updatedMs FROM RelayByteFingerprintEntity
    |WHERE networkId = ? AND nodeId = ?
    """.trimMargin(), mapper, 2) {
          // The bind indexes follow the placeholder order in the WHERE clause, and the count 2
          // passed above must match them.
          bindString(0, networkId)
          bindString(1, nodeId)
        }

    /**
     * This label identifies the query in debugging output only.
     */
    override fun toString(): String = "RelayByteFingerprint.sq:selectForNetworkAndNode"
  }

  private inner class SelectOneQuery<out T : Any>(
    public val networkId: String,
    public val nodeId: String,
    public val relayByte: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RelayByteFingerprintEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RelayByteFingerprintEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_212_445_680, """
    |SELECT RelayByteFingerprintEntity.networkId, RelayByteFingerprintEntity.nodeId, RelayByteFingerprintEntity.relayByte, RelayByteFingerprintEntity.sampleCount, RelayByteFingerprintEntity.rssiMean, RelayByteFingerprintEntity.rssiVar, RelayByteFingerprintEntity.snrMean, RelayByteFingerprintEntity.updatedMs FROM RelayByteFingerprintEntity
    |WHERE networkId = ? AND nodeId = ? AND relayByte = ?
    """.trimMargin(), mapper, 3) {
          // The three bindings fill networkId, nodeId and relayByte in placeholder order, matching
          // the count 3.
          bindString(0, networkId)
          bindString(1, nodeId)
          bindString(2, relayByte)
        }

    override fun toString(): String = "RelayByteFingerprint.sq:selectOne"
  }
}
