/*
 * Wraps SQL access to the ChannelAssignmentEntity table for a SqlDriver: reads come back as live
 * Query objects, and writes run directly on the driver. Every read returns the six columns in a
 * fixed order, and a mapper turns each cursor row into a caller type or a ChannelAssignmentEntity.
 * Each write ends by notifying listeners on the ChannelAssignmentEntity table, so any live Query
 * built here re-runs after a change. The private inner query classes hold their bound arguments
 * and register listeners on that same table name.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, so callers can group several of these writes
 * and their notifications in one transaction.
 */
public class ChannelAssignmentQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come ordered by nodeId and then slotIndex. Every column is read with !!, so a NULL in any
   * column throws NullPointerException while mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    nodeId: String,
    channelId: String,
    slotIndex: Long,
    deviceReportedName: String,
    cached: Long,
  ) -> T): Query<T> = Query(-1_976_120_024, arrayOf("ChannelAssignmentEntity"), driver, "ChannelAssignment.sq",
      "selectAll",
      """
      |SELECT ChannelAssignmentEntity.id, ChannelAssignmentEntity.nodeId, ChannelAssignmentEntity.channelId, ChannelAssignmentEntity.slotIndex, ChannelAssignmentEntity.deviceReportedName, ChannelAssignmentEntity.cached FROM ChannelAssignmentEntity ORDER BY nodeId, slotIndex
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * Maps each row straight to ChannelAssignmentEntity, passing the columns in cursor order.
   */
  public fun selectAll(): Query<ChannelAssignmentEntity> = selectAll { id, nodeId, channelId, slotIndex, deviceReportedName, cached ->
    ChannelAssignmentEntity(
      id,
      nodeId,
      channelId,
      slotIndex,
      deviceReportedName,
      cached
    )
  }

  /**
   * Returns one node's rows ordered by slotIndex. The nodeId is kept inside SelectByNodeQuery, so
   * each re-run binds the same value.
   */
  public fun <T : Any> selectByNode(nodeId: String, mapper: (
    id: String,
    nodeId: String,
    channelId: String,
    slotIndex: Long,
    deviceReportedName: String,
    cached: Long,
  ) -> T): Query<T> = SelectByNodeQuery(nodeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * The lambda's node parameter is named nodeId_ so it does not shadow the nodeId argument.
   */
  public fun selectByNode(nodeId: String): Query<ChannelAssignmentEntity> = selectByNode(nodeId) {
      id, nodeId_, channelId, slotIndex, deviceReportedName, cached ->
    ChannelAssignmentEntity(
      id,
      nodeId_,
      channelId,
      slotIndex,
      deviceReportedName,
      cached
    )
  }

  /**
   * Matches on id, so a key with no matching row gives an empty result rather than an error.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    nodeId: String,
    channelId: String,
    slotIndex: Long,
    deviceReportedName: String,
    cached: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectById(id: String): Query<ChannelAssignmentEntity> = selectById(id) { id_, nodeId,
      channelId, slotIndex, deviceReportedName, cached ->
    ChannelAssignmentEntity(
      id_,
      nodeId,
      channelId,
      slotIndex,
      deviceReportedName,
      cached
    )
  }

  /**
   * Filters on both nodeId and slotIndex. The query does not limit the result to one row.
   */
  public fun <T : Any> selectByNodeAndSlot(
    nodeId: String,
    slotIndex: Long,
    mapper: (
      id: String,
      nodeId: String,
      channelId: String,
      slotIndex: Long,
      deviceReportedName: String,
      cached: Long,
    ) -> T
  ): Query<T> = SelectByNodeAndSlotQuery(nodeId, slotIndex) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectByNodeAndSlot(nodeId: String, slotIndex: Long): Query<ChannelAssignmentEntity> =
      selectByNodeAndSlot(nodeId, slotIndex) { id, nodeId_, channelId, slotIndex_,
      deviceReportedName, cached ->
    ChannelAssignmentEntity(
      id,
      nodeId_,
      channelId,
      slotIndex_,
      deviceReportedName,
      cached
    )
  }

  /**
   * Writes a full row but never takes cached from the caller; the SQL decides that value.
   */
  public fun upsert(
    id: String,
    nodeId: String,
    channelId: String,
    slotIndex: Long,
    deviceReportedName: String,
  ) {
    // If a row with this id and the same channelId already exists, its cached value is kept,
    // otherwise cached becomes 1. For example, with an existing row (id "a", channelId "c1",
    // cached 0), upserting "a" with "c1" keeps 0, while upserting "a" with "c2" stores 1. A row
    // that conflicts on a unique constraint is replaced, not updated.
    driver.execute(1_304_105_452, """
        |INSERT OR REPLACE INTO ChannelAssignmentEntity(id, nodeId, channelId, slotIndex, deviceReportedName, cached)
        |VALUES (?, ?, ?, ?, ?,
        |    COALESCE((SELECT cached FROM ChannelAssignmentEntity WHERE id = ? AND channelId = ?), 1))
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, nodeId)
          bindString(2, channelId)
          bindLong(3, slotIndex)
          bindString(4, deviceReportedName)
          // id and channelId are bound a second time for the COALESCE subquery, which is why the
          // statement has 7 parameters.
          bindString(5, id)
          bindString(6, channelId)
        }
    // Tells every listener on the ChannelAssignmentEntity table to re-run, which covers all four
    // read queries in this class.
    notifyQueries(1_304_105_452) { emit ->
      emit("ChannelAssignmentEntity")
    }
  }

  /**
   * Updates only the row with this id; an unknown id changes nothing and still sends the
   * notification.
   */
  public fun setCached(cached: Long, id: String) {
    driver.execute(-146_765_241, """UPDATE ChannelAssignmentEntity SET cached = ? WHERE id = ?""",
        2) {
      bindLong(0, cached)
      bindString(1, id)
    }
    notifyQueries(-146_765_241) { emit ->
      emit("ChannelAssignmentEntity")
    }
  }

  /**
   * Moves one assignment to another channel and slot in a single statement. It does not touch
   * cached, unlike upsert with a new channelId.
   */
  public fun updateChannelAndSlot(channelId: String, slotIndex: Long, id: String) {
    driver.execute(-1_424_035_560, """UPDATE ChannelAssignmentEntity SET channelId = ?, slotIndex = ? WHERE id = ?""",
        3) {
      bindString(0, channelId)
      bindLong(1, slotIndex)
      bindString(2, id)
    }
    notifyQueries(-1_424_035_560) { emit ->
      emit("ChannelAssignmentEntity")
    }
  }

  /**
   * Renames the channel on every assignment across all nodes that points at oldChannelId.
   */
  public fun reassignChannel(newChannelId: String, oldChannelId: String) {
    driver.execute(-594_681_436, """UPDATE ChannelAssignmentEntity SET channelId = ? WHERE channelId = ?""",
        2) {
      bindString(0, newChannelId)
      bindString(1, oldChannelId)
    }
    notifyQueries(-594_681_436) { emit ->
      emit("ChannelAssignmentEntity")
    }
  }

  /**
   * Like reassignChannel, but only for assignments whose node belongs to the
   * given networkId.
   */
  public fun reassignChannelForNetwork(
    newChannelId: String,
    oldChannelId: String,
    networkId: String?,
  ) {
      // The SQL text depends on networkId. SQL "=" never matches NULL, so a null networkId uses
      // "IS ?" to select nodes whose networkId is NULL. Passing no identifier means the driver
      // does not cache this changing statement.
      driver.execute(null, """
      |UPDATE ChannelAssignmentEntity SET channelId = ?
      |WHERE channelId = ?
      |  AND nodeId IN (SELECT id FROM NodeEntity WHERE networkId """.trimMargin() + (if (networkId == null) "IS" else "=") + """ ?)
      |        """.trimMargin(), 3) {
              bindString(0, newChannelId)
              bindString(1, oldChannelId)
              // The bound value may be null; it pairs with the IS form chosen above.
              bindString(2, networkId)
            }
      notifyQueries(-586_407_447) { emit ->
          emit("ChannelAssignmentEntity")
      }
  }

  /**
   * Changes only deviceReportedName and leaves the channel, slot and cached values as they are.
   */
  public fun setDeviceReportedName(deviceReportedName: String, id: String) {
    driver.execute(1_951_370_521, """UPDATE ChannelAssignmentEntity SET deviceReportedName = ? WHERE id = ?""",
        2) {
      bindString(0, deviceReportedName)
      bindString(1, id)
    }
    notifyQueries(1_951_370_521) { emit ->
      emit("ChannelAssignmentEntity")
    }
  }

  /**
   * Removes all slots for a node at once, for example when the node itself is removed.
   */
  public fun deleteByNode(nodeId: String) {
    driver.execute(2_059_020_161, """DELETE FROM ChannelAssignmentEntity WHERE nodeId = ?""", 1) {
          bindString(0, nodeId)
        }
    notifyQueries(2_059_020_161) { emit ->
      emit("ChannelAssignmentEntity")
    }
  }

  public fun deleteById(id: String) {
    driver.execute(-2_004_559_270, """DELETE FROM ChannelAssignmentEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-2_004_559_270) { emit ->
      emit("ChannelAssignmentEntity")
    }
  }

  /**
   * Takes no parameters, so no binder block is passed and the count is 0.
   */
  public fun deleteAll() {
    driver.execute(-618_853_863, """DELETE FROM ChannelAssignmentEntity""", 0)
    notifyQueries(-618_853_863) { emit ->
      emit("ChannelAssignmentEntity")
    }
  }

  /**
   * A Query subclass holding nodeId, so listeners can re-execute it with the same argument after a
   * table notification.
   */
  private inner class SelectByNodeQuery<out T : Any>(
    public val nodeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the table name that every write here emits, so any change to the table refreshes
     * this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("ChannelAssignmentEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChannelAssignmentEntity", listener = listener)
    }

    /**
     * The driver runs the SQL with nodeId bound at index 0, and the mapper given by the Query
     * machinery reads the cursor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(564_942_354,
        """
        |SELECT ChannelAssignmentEntity.id, ChannelAssignmentEntity.nodeId, ChannelAssignmentEntity.channelId, ChannelAssignmentEntity.slotIndex, ChannelAssignmentEntity.deviceReportedName, ChannelAssignmentEntity.cached FROM ChannelAssignmentEntity WHERE nodeId = ? ORDER BY slotIndex
        """.trimMargin(), mapper, 1) {
      bindString(0, nodeId)
    }

    override fun toString(): String = "ChannelAssignment.sq:selectByNode"
  }

  /**
   * Same listener setup as SelectByNodeQuery, keyed by a single id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ChannelAssignmentEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChannelAssignmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_130_137_301,
        """
        |SELECT ChannelAssignmentEntity.id, ChannelAssignmentEntity.nodeId, ChannelAssignmentEntity.channelId, ChannelAssignmentEntity.slotIndex, ChannelAssignmentEntity.deviceReportedName, ChannelAssignmentEntity.cached FROM ChannelAssignmentEntity WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ChannelAssignment.sq:selectById"
  }

  /**
   * Holds two bound arguments; the order of the bindings matches the placeholders in the WHERE
   * clause.
   */
  private inner class SelectByNodeAndSlotQuery<out T : Any>(
    public val nodeId: String,
    public val slotIndex: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ChannelAssignmentEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChannelAssignmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(126_795_267,
        """
        |SELECT ChannelAssignmentEntity.id, ChannelAssignmentEntity.nodeId, ChannelAssignmentEntity.channelId, ChannelAssignmentEntity.slotIndex, ChannelAssignmentEntity.deviceReportedName, ChannelAssignmentEntity.cached FROM ChannelAssignmentEntity WHERE nodeId = ? AND slotIndex = ?
        """.trimMargin(), mapper, 2) {
      // nodeId goes to the first placeholder and slotIndex to the second, matching "nodeId = ? AND
      // slotIndex = ?".
      bindString(0, nodeId)
      bindLong(1, slotIndex)
    }

    override fun toString(): String = "ChannelAssignment.sq:selectByNodeAndSlot"
  }
}
