/*
 * Reads and writes waypoint rows in the WaypointEntity table through a SQLDelight SqlDriver. Each
 * read is returned as a Query object that runs its SQL only when executed and maps each cursor row
 * by column position. Every write ends by notifying the "WaypointEntity" table. Queries subscribe
 * to that same table name through addListener, so any active observer re-runs after an upsert or
 * delete.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class WaypointQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Positions 0 to 12 must follow the SELECT column order in SelectByNetworkQuery. Columns typed
   * non-null are asserted with !!, so a NULL stored there throws during mapping.
   */
  public fun <T : Any> selectByNetwork(networkId: String, mapper: (
    id: String,
    networkId: String,
    protocol: String,
    name: String,
    description: String?,
    latitude: Double,
    longitude: Double,
    icon: String?,
    ownerContactId: String?,
    expiresMs: Long?,
    lockedToContactId: String?,
    isDeleted: Long,
    updatedMs: Long,
  ) -> T): Query<T> = SelectByNetworkQuery(networkId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Convenience overload that builds WaypointEntity directly; the parameter is named networkId_
   * only to avoid shadowing the method's own networkId argument.
   */
  public fun selectByNetwork(networkId: String): Query<WaypointEntity> = selectByNetwork(networkId) { id, networkId_, protocol, name, description, latitude, longitude, icon, ownerContactId, expiresMs, lockedToContactId, isDeleted, updatedMs ->
    WaypointEntity(
      id,
      networkId_,
      protocol,
      name,
      description,
      latitude,
      longitude,
      icon,
      ownerContactId,
      expiresMs,
      lockedToContactId,
      isDeleted,
      updatedMs
    )
  }

  /**
   * Same positional mapping as selectByNetwork. Unlike that query, this one does not filter on
   * isDeleted, so a soft-deleted waypoint is still returned.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    networkId: String,
    protocol: String,
    name: String,
    description: String?,
    latitude: Double,
    longitude: Double,
    icon: String?,
    ownerContactId: String?,
    expiresMs: Long?,
    lockedToContactId: String?,
    isDeleted: Long,
    updatedMs: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  public fun selectById(id: String): Query<WaypointEntity> = selectById(id) { id_, networkId, protocol, name, description, latitude, longitude, icon, ownerContactId, expiresMs, lockedToContactId, isDeleted, updatedMs ->
    WaypointEntity(
      id_,
      networkId,
      protocol,
      name,
      description,
      latitude,
      longitude,
      icon,
      ownerContactId,
      expiresMs,
      lockedToContactId,
      isDeleted,
      updatedMs
    )
  }

  /**
   * Writes every column at once. Callers must pass the full row, since a replace leaves no old
   * values behind.
   */
  public fun upsert(
    id: String,
    networkId: String,
    protocol: String,
    name: String,
    description: String?,
    latitude: Double,
    longitude: Double,
    icon: String?,
    ownerContactId: String?,
    expiresMs: Long?,
    lockedToContactId: String?,
    isDeleted: Long,
    updatedMs: Long,
  ) {
    // On a key conflict, INSERT OR REPLACE swaps out the whole existing row instead of failing.
    // The 13 placeholders are bound by zero-based index in the column-list order.
    driver.execute(-377800481, """
        |INSERT OR REPLACE INTO WaypointEntity (
        |    id, networkId, protocol, name, description, latitude, longitude, icon,
        |    ownerContactId, expiresMs, lockedToContactId, isDeleted, updatedMs
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, id)
          bindString(1, networkId)
          bindString(2, protocol)
          bindString(3, name)
          bindString(4, description)
          bindDouble(5, latitude)
          bindDouble(6, longitude)
          bindString(7, icon)
          bindString(8, ownerContactId)
          // bindLong accepts null here, so a waypoint with no expiry is stored as SQL NULL.
          bindLong(9, expiresMs)
          bindString(10, lockedToContactId)
          bindLong(11, isDeleted)
          bindLong(12, updatedMs)
        }
    // Without this notification, observers of selectByNetwork or selectById would keep showing
    // stale results.
    notifyQueries(-377800481) { emit ->
      emit("WaypointEntity")
    }
  }

  /**
   * Removes rows for every network, soft-deleted or not.
   */
  public fun deleteAll(): Unit {
    driver.execute(-1190028730, """DELETE FROM WaypointEntity""", 0)
    notifyQueries(-1190028730) { emit ->
      emit("WaypointEntity")
    }
  }

  public fun deleteForMissingNetworks(): Unit {
    // Deletes waypoints whose networkId no longer matches any NetworkEntity id. If NetworkEntity
    // is empty, every waypoint is removed.
    driver.execute(-1441477571, """DELETE FROM WaypointEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)""", 0)
    notifyQueries(-1441477571) { emit ->
      emit("WaypointEntity")
    }
  }

  /**
   * The comparison is strict. With updatedMs = 1000, a row at 999 is deleted and a row at 1000 is
   * kept. The isDeleted flag is not checked.
   */
  public fun trimByAge(updatedMs: Long): Unit {
    driver.execute(-1341889418, """DELETE FROM WaypointEntity WHERE updatedMs < ?""", 1) {
          bindLong(0, updatedMs)
        }
    notifyQueries(-1341889418) { emit ->
      emit("WaypointEntity")
    }
  }

  /**
   * networkId is kept as a field so every re-execution triggered by a table notification binds the
   * same value.
   */
  private inner class SelectByNetworkQuery<out T : Any>(
    public val networkId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the table name that the write methods emit, which ties invalidation to every
     * change in WaypointEntity.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("WaypointEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("WaypointEntity", listener = listener)
    }

    /**
     * Returns only live rows (isDeleted = 0), newest updatedMs first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-359665013, """
    |SELECT WaypointEntity.id, WaypointEntity.networkId, WaypointEntity.protocol, WaypointEntity.name, WaypointEntity.description, WaypointEntity.latitude, WaypointEntity.longitude, WaypointEntity.icon, WaypointEntity.ownerContactId, WaypointEntity.expiresMs, WaypointEntity.lockedToContactId, WaypointEntity.isDeleted, WaypointEntity.updatedMs FROM WaypointEntity WHERE networkId = ? AND isDeleted = 0 ORDER BY updatedMs DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, networkId)
    }

    /**
     * The label identifies this query in logs and debugging output.
     */
    override fun toString(): String = "Waypoint.sq:selectByNetwork"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("WaypointEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("WaypointEntity", listener = listener)
    }

    /**
     * Matches on id alone, so at most the rows sharing that id are mapped.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1656688994, """SELECT WaypointEntity.id, WaypointEntity.networkId, WaypointEntity.protocol, WaypointEntity.name, WaypointEntity.description, WaypointEntity.latitude, WaypointEntity.longitude, WaypointEntity.icon, WaypointEntity.ownerContactId, WaypointEntity.expiresMs, WaypointEntity.lockedToContactId, WaypointEntity.isDeleted, WaypointEntity.updatedMs FROM WaypointEntity WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Waypoint.sq:selectById"
  }
}
