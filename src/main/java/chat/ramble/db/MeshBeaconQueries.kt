/*
 * Reads and writes rows of the MeshBeaconEntity table through one SqlDriver, with each SQL
 * statement exposed as a typed method. Reads return Query objects whose rows pass through a
 * mapper, either one the caller supplies or one that builds MeshBeaconEntity. Writes run a
 * statement and then call notifyQueries for the table, so every listening query, including
 * selectAll and selectById, is told to re-run. A beacon row is created once by insertNew and
 * bumped by recordRepeat on each later hearing. setIgnored can flag it, and pruneStale, deleteById
 * or deleteAll remove it.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support and notifyQueries from TransacterImpl, and every statement and
 * listener below shares the driver passed in here.
 */
class MeshBeaconQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come back newest-heard first. The cursor is read by column index in SELECT order, so
   * indices 0 to 17 must stay in step with the column list. The columns marked !! throw if the
   * database holds NULL there, while the others reach the mapper as null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    message: String,
    offerRegion: Long,
    offerPreset: Long?,
    hasOfferChannel: Long,
    offerChannelNum: Long,
    offerChannelName: String,
    offerChannelPsk: ByteArray?,
    heardRegion: Long?,
    heardBandwidthHz: Long?,
    heardSpreadFactor: Long?,
    lastSenderContactId: String?,
    lastSenderHexId: String,
    lastHeardNodeId: String?,
    firstHeardMs: Long,
    lastHeardMs: Long,
    heardCount: Long,
    ignoredAtMs: Long?,
  ) -> T): Query<T> = Query(-1148814587, arrayOf("MeshBeaconEntity"), driver, "MeshBeacon.sq",
      "selectAll",
      """
  |SELECT MeshBeaconEntity.id, MeshBeaconEntity.message, MeshBeaconEntity.offerRegion, MeshBeaconEntity.offerPreset, MeshBeaconEntity.hasOfferChannel, MeshBeaconEntity.offerChannelNum, MeshBeaconEntity.offerChannelName, MeshBeaconEntity.offerChannelPsk, MeshBeaconEntity.heardRegion, MeshBeaconEntity.heardBandwidthHz, MeshBeaconEntity.heardSpreadFactor, MeshBeaconEntity.lastSenderContactId, MeshBeaconEntity.lastSenderHexId, MeshBeaconEntity.lastHeardNodeId, MeshBeaconEntity.firstHeardMs, MeshBeaconEntity.lastHeardMs, MeshBeaconEntity.heardCount, MeshBeaconEntity.ignoredAtMs FROM MeshBeaconEntity ORDER BY lastHeardMs DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getBytes(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)
    )
  }

  /**
   * Runs the same query but maps each row straight into MeshBeaconEntity, in column order.
   */
  public fun selectAll(): Query<MeshBeaconEntity> = selectAll { id, message, offerRegion,
      offerPreset, hasOfferChannel, offerChannelNum, offerChannelName, offerChannelPsk, heardRegion,
      heardBandwidthHz, heardSpreadFactor, lastSenderContactId, lastSenderHexId, lastHeardNodeId,
      firstHeardMs, lastHeardMs, heardCount, ignoredAtMs ->
    MeshBeaconEntity(
      id,
      message,
      offerRegion,
      offerPreset,
      hasOfferChannel,
      offerChannelNum,
      offerChannelName,
      offerChannelPsk,
      heardRegion,
      heardBandwidthHz,
      heardSpreadFactor,
      lastSenderContactId,
      lastSenderHexId,
      lastHeardNodeId,
      firstHeardMs,
      lastHeardMs,
      heardCount,
      ignoredAtMs
    )
  }

  /**
   * Yields the rows whose id matches the argument, reading columns by the same indices as
   * selectAll.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    message: String,
    offerRegion: Long,
    offerPreset: Long?,
    hasOfferChannel: Long,
    offerChannelNum: Long,
    offerChannelName: String,
    offerChannelPsk: ByteArray?,
    heardRegion: Long?,
    heardBandwidthHz: Long?,
    heardSpreadFactor: Long?,
    lastSenderContactId: String?,
    lastSenderHexId: String,
    lastHeardNodeId: String?,
    firstHeardMs: Long,
    lastHeardMs: Long,
    heardCount: Long,
    ignoredAtMs: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getBytes(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)
    )
  }

  /**
   * The lambda names its first parameter id_ so it does not shadow the id argument, and the row's
   * own id is what goes into the entity.
   */
  public fun selectById(id: String): Query<MeshBeaconEntity> = selectById(id) { id_, message,
      offerRegion, offerPreset, hasOfferChannel, offerChannelNum, offerChannelName, offerChannelPsk,
      heardRegion, heardBandwidthHz, heardSpreadFactor, lastSenderContactId, lastSenderHexId,
      lastHeardNodeId, firstHeardMs, lastHeardMs, heardCount, ignoredAtMs ->
    MeshBeaconEntity(
      id_,
      message,
      offerRegion,
      offerPreset,
      hasOfferChannel,
      offerChannelNum,
      offerChannelName,
      offerChannelPsk,
      heardRegion,
      heardBandwidthHz,
      heardSpreadFactor,
      lastSenderContactId,
      lastSenderHexId,
      lastHeardNodeId,
      firstHeardMs,
      lastHeardMs,
      heardCount,
      ignoredAtMs
    )
  }

  /**
   * Creates a beacon on its first hearing. The SQL fixes heardCount at 1 and ignoredAtMs at NULL,
   * so only 16 values are bound, and both the first and last heard times come from the caller.
   */
  public fun insertNew(
    id: String,
    message: String,
    offerRegion: Long,
    offerPreset: Long?,
    hasOfferChannel: Long,
    offerChannelNum: Long,
    offerChannelName: String,
    offerChannelPsk: ByteArray?,
    heardRegion: Long?,
    heardBandwidthHz: Long?,
    heardSpreadFactor: Long?,
    lastSenderContactId: String?,
    lastSenderHexId: String,
    lastHeardNodeId: String?,
    firstHeardMs: Long,
    lastHeardMs: Long,
  ) {
    driver.execute(182708263, """
        |INSERT INTO MeshBeaconEntity (
        |    id, message, offerRegion, offerPreset, hasOfferChannel, offerChannelNum,
        |    offerChannelName, offerChannelPsk, heardRegion, heardBandwidthHz,
        |    heardSpreadFactor, lastSenderContactId, lastSenderHexId, lastHeardNodeId,
        |    firstHeardMs, lastHeardMs, heardCount, ignoredAtMs
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, NULL)
        """.trimMargin(), 16) {
          // Bind indices are zero-based and follow the INSERT's column order, and nullable values
          // bind as SQL NULL.
          bindString(0, id)
          bindString(1, message)
          bindLong(2, offerRegion)
          bindLong(3, offerPreset)
          bindLong(4, hasOfferChannel)
          bindLong(5, offerChannelNum)
          bindString(6, offerChannelName)
          bindBytes(7, offerChannelPsk)
          bindLong(8, heardRegion)
          bindLong(9, heardBandwidthHz)
          bindLong(10, heardSpreadFactor)
          bindString(11, lastSenderContactId)
          bindString(12, lastSenderHexId)
          bindString(13, lastHeardNodeId)
          bindLong(14, firstHeardMs)
          bindLong(15, lastHeardMs)
        }
    // Fires after the write, so listeners on MeshBeaconEntity, such as a live selectAll, re-run
    // and see the new row.
    notifyQueries(182708263) { emit ->
      emit("MeshBeaconEntity")
    }
  }

  /**
   * Updates an existing beacon on a later hearing. The signal fields and sender ids are
   * overwritten, heardCount grows by one, and the message is replaced only when it is non-empty.
   * If no row has this id nothing changes, but listeners are still notified.
   */
  public fun recordRepeat(
    message: String,
    heardRegion: Long?,
    heardBandwidthHz: Long?,
    heardSpreadFactor: Long?,
    lastSenderContactId: String?,
    lastSenderHexId: String,
    lastHeardNodeId: String?,
    lastHeardMs: Long?,
    id: String,
  ) {
    driver.execute(-1753438900, """
        |UPDATE MeshBeaconEntity
        |SET message = CASE WHEN ? != '' THEN ? ELSE message END,
        |    heardRegion = ?,
        |    heardBandwidthHz = ?,
        |    heardSpreadFactor = ?,
        |    lastSenderContactId = ?,
        |    lastSenderHexId = ?,
        |    lastHeardNodeId = ?,
        |    lastHeardMs = MAX(lastHeardMs, ?),
        |    heardCount = heardCount + 1
        |WHERE id = ?
        """.trimMargin(), 10) {
          // The message fills both CASE placeholders: the first compares it with '', and the
          // second supplies the new text, so an empty message keeps the stored one.
          bindString(0, message)
          bindString(1, message)
          bindLong(2, heardRegion)
          bindLong(3, heardBandwidthHz)
          bindLong(4, heardSpreadFactor)
          bindString(5, lastSenderContactId)
          bindString(6, lastSenderHexId)
          bindString(7, lastHeardNodeId)
          // MAX keeps the later of the stored and given times, so a repeat reported out of order
          // cannot move lastHeardMs back. A stored 5000 with 4000 given stays 5000, while 6000
          // given becomes 6000.
          bindLong(8, lastHeardMs)
          bindString(9, id)
        }
    notifyQueries(-1753438900) { emit ->
      emit("MeshBeaconEntity")
    }
  }

  /**
   * Passing a time marks the beacon ignored, which shields it from pruneStale, and passing null
   * clears the flag.
   */
  public fun setIgnored(ignoredAtMs: Long?, id: String) {
    driver.execute(834119184, """UPDATE MeshBeaconEntity SET ignoredAtMs = ? WHERE id = ?""", 2) {
          bindLong(0, ignoredAtMs)
          bindString(1, id)
        }
    notifyQueries(834119184) { emit ->
      emit("MeshBeaconEntity")
    }
  }

  /**
   * Deletes beacons last heard strictly before cutoffMs unless they are ignored. With cutoffMs at
   * 10000, a row heard at 9999 goes and one heard at 10000 stays, and an ignored row stays at any
   * age.
   */
  public fun pruneStale(cutoffMs: Long) {
    driver.execute(-459764209, """DELETE FROM MeshBeaconEntity WHERE lastHeardMs < ? AND ignoredAtMs IS NULL""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(-459764209) { emit ->
      emit("MeshBeaconEntity")
    }
  }

  /**
   * Removes the row with this id, and an unknown id deletes nothing.
   */
  public fun deleteById(id: String) {
    driver.execute(-2127894499, """DELETE FROM MeshBeaconEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-2127894499) { emit ->
      emit("MeshBeaconEntity")
    }
  }

  /**
   * Clears the whole table, ignored beacons included, with no parameters to bind.
   */
  public fun deleteAll() {
    driver.execute(208451574, """DELETE FROM MeshBeaconEntity""", 0)
    notifyQueries(208451574) { emit ->
      emit("MeshBeaconEntity")
    }
  }

  /**
   * Backs selectById and holds the id, so each re-execution binds it again.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole table, so a write to any beacon, not just this id, makes the query
     * re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MeshBeaconEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MeshBeaconEntity", listener = listener)
    }

    /**
     * Runs on every execution with the held id bound to the single placeholder, and the caller's
     * mapper turns the cursor into the result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1253472530, """
    |SELECT MeshBeaconEntity.id, MeshBeaconEntity.message, MeshBeaconEntity.offerRegion, MeshBeaconEntity.offerPreset, MeshBeaconEntity.hasOfferChannel, MeshBeaconEntity.offerChannelNum, MeshBeaconEntity.offerChannelName, MeshBeaconEntity.offerChannelPsk, MeshBeaconEntity.heardRegion, MeshBeaconEntity.heardBandwidthHz, MeshBeaconEntity.heardSpreadFactor, MeshBeaconEntity.lastSenderContactId, MeshBeaconEntity.lastSenderHexId, MeshBeaconEntity.lastHeardNodeId, MeshBeaconEntity.firstHeardMs, MeshBeaconEntity.lastHeardMs, MeshBeaconEntity.heardCount, MeshBeaconEntity.ignoredAtMs FROM MeshBeaconEntity WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Labels the query with its source file and query name.
     */
    override fun toString(): String = "MeshBeacon.sq:selectById"
  }
}
