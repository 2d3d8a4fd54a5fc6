/*
 * Reads and writes the NodeEntity table, one row per radio the app talks to. Each reader exists as
 * a generic form that hands the columns to a caller-supplied mapper and as a shorthand that builds
 * a NodeEntity. Every write runs its statement and then calls notifyQueries with the table name,
 * so queries listening on NodeEntity re-run.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies notifyQueries; every read and write goes through the
 * SqlDriver passed in here. The integer given with each statement is passed both to the driver
 * call and to the matching notifyQueries call.
 */
public class NodeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every node in slot order. Columns are read by position in table order.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    protocol: String,
    connectionType: String,
    connectionParamsJson: String,
    displayName: String,
    shortName: String,
    longName: String,
    role: String,
    hexId: String,
    slotIndex: Long,
    connectionStateJson: String,
    userExplicitlyDisconnected: Long,
    usePreset: Long?,
    modemPreset: Long?,
    txEnabled: Long?,
    txPower: Long?,
    bandwidth: Long?,
    spreadFactor: Long?,
    codingRate: Long?,
    frequencySlot: Long?,
    frequency: Long?,
    networkId: String?,
    radioTakeoverAcknowledged: Long,
    firmwareVersion: String,
    phoneProvidesPosition: Long,
    fixedLatitudeE7: Long?,
    fixedLongitudeE7: Long?,
    fixedAltitudeMeters: Long?,
    meshcoreContactsSince: Long,
  ) -> T): Query<T> = Query(-1814184651, arrayOf("NodeEntity"), driver, "Node.sq", "selectAll",
      "SELECT NodeEntity.id, NodeEntity.protocol, NodeEntity.connectionType, NodeEntity.connectionParamsJson, NodeEntity.displayName, NodeEntity.shortName, NodeEntity.longName, NodeEntity.role, NodeEntity.hexId, NodeEntity.slotIndex, NodeEntity.connectionStateJson, NodeEntity.userExplicitlyDisconnected, NodeEntity.usePreset, NodeEntity.modemPreset, NodeEntity.txEnabled, NodeEntity.txPower, NodeEntity.bandwidth, NodeEntity.spreadFactor, NodeEntity.codingRate, NodeEntity.frequencySlot, NodeEntity.frequency, NodeEntity.networkId, NodeEntity.radioTakeoverAcknowledged, NodeEntity.firmwareVersion, NodeEntity.phoneProvidesPosition, NodeEntity.fixedLatitudeE7, NodeEntity.fixedLongitudeE7, NodeEntity.fixedAltitudeMeters, NodeEntity.meshcoreContactsSince FROM NodeEntity ORDER BY slotIndex"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24)!!,
      cursor.getLong(25),
      cursor.getLong(26),
      cursor.getLong(27),
      cursor.getLong(28)!!
    )
  }

  /**
   * Forwards the 29 columns positionally into the NodeEntity constructor, so the mapper's
   * parameter order must match that constructor's order. The Query is registered on "NodeEntity",
   * so it re-runs after any write method in this class.
   */
  public fun selectAll(): Query<NodeEntity> = selectAll { id, protocol, connectionType, connectionParamsJson, displayName, shortName, longName, role, hexId, slotIndex, connectionStateJson, userExplicitlyDisconnected, usePreset, modemPreset, txEnabled, txPower, bandwidth, spreadFactor, codingRate, frequencySlot, frequency, networkId, radioTakeoverAcknowledged, firmwareVersion, phoneProvidesPosition, fixedLatitudeE7, fixedLongitudeE7, fixedAltitudeMeters, meshcoreContactsSince ->
    NodeEntity(
      id,
      protocol,
      connectionType,
      connectionParamsJson,
      displayName,
      shortName,
      longName,
      role,
      hexId,
      slotIndex,
      connectionStateJson,
      userExplicitlyDisconnected,
      usePreset,
      modemPreset,
      txEnabled,
      txPower,
      bandwidth,
      spreadFactor,
      codingRate,
      frequencySlot,
      frequency,
      networkId,
      radioTakeoverAcknowledged,
      firmwareVersion,
      phoneProvidesPosition,
      fixedLatitudeE7,
      fixedLongitudeE7,
      fixedAltitudeMeters,
      meshcoreContactsSince
    )
  }

  /**
   * Same positional column mapping as selectAll, but run through SelectByIdQuery so the id is
   * bound. Columns read with !! are expected to be non-null, and a NULL stored in one of them
   * throws a NullPointerException. The nullable columns (radio settings, networkId, fixed
   * position) come through as null.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    protocol: String,
    connectionType: String,
    connectionParamsJson: String,
    displayName: String,
    shortName: String,
    longName: String,
    role: String,
    hexId: String,
    slotIndex: Long,
    connectionStateJson: String,
    userExplicitlyDisconnected: Long,
    usePreset: Long?,
    modemPreset: Long?,
    txEnabled: Long?,
    txPower: Long?,
    bandwidth: Long?,
    spreadFactor: Long?,
    codingRate: Long?,
    frequencySlot: Long?,
    frequency: Long?,
    networkId: String?,
    radioTakeoverAcknowledged: Long,
    firmwareVersion: String,
    phoneProvidesPosition: Long,
    fixedLatitudeE7: Long?,
    fixedLongitudeE7: Long?,
    fixedAltitudeMeters: Long?,
    meshcoreContactsSince: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24)!!,
      cursor.getLong(25),
      cursor.getLong(26),
      cursor.getLong(27),
      cursor.getLong(28)!!
    )
  }

  /**
   * The lambda names its first column id_ because a parameter called id would shadow the id
   * argument of this function.
   */
  public fun selectById(id: String): Query<NodeEntity> = selectById(id) { id_, protocol, connectionType, connectionParamsJson, displayName, shortName, longName, role, hexId, slotIndex, connectionStateJson, userExplicitlyDisconnected, usePreset, modemPreset, txEnabled, txPower, bandwidth, spreadFactor, codingRate, frequencySlot, frequency, networkId, radioTakeoverAcknowledged, firmwareVersion, phoneProvidesPosition, fixedLatitudeE7, fixedLongitudeE7, fixedAltitudeMeters, meshcoreContactsSince ->
    NodeEntity(
      id_,
      protocol,
      connectionType,
      connectionParamsJson,
      displayName,
      shortName,
      longName,
      role,
      hexId,
      slotIndex,
      connectionStateJson,
      userExplicitlyDisconnected,
      usePreset,
      modemPreset,
      txEnabled,
      txPower,
      bandwidth,
      spreadFactor,
      codingRate,
      frequencySlot,
      frequency,
      networkId,
      radioTakeoverAcknowledged,
      firmwareVersion,
      phoneProvidesPosition,
      fixedLatitudeE7,
      fixedLongitudeE7,
      fixedAltitudeMeters,
      meshcoreContactsSince
    )
  }

  /**
   * Counts the nodes that belong to no network.
   */
  public fun countWithoutNetwork(): Query<Long> = Query(-2009367195, arrayOf("NodeEntity"), driver,
      "Node.sq", "countWithoutNetwork",
      "SELECT COUNT(*) FROM NodeEntity WHERE networkId IS NULL") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the ids of the same rows that countWithoutNetwork counts, in slot order. Both queries
   * listen on NodeEntity, so they re-run after updateNetworkId moves a node into or out of a
   * network.
   */
  public fun selectIdsWithoutNetwork(): Query<String> = Query(-1266568782, arrayOf("NodeEntity"), driver,
      "Node.sq", "selectIdsWithoutNetwork",
      "SELECT id FROM NodeEntity WHERE networkId IS NULL ORDER BY slotIndex") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE over every column, so each value passed here replaces the stored one.
   */
  public fun upsert(
    id: String,
    protocol: String,
    connectionType: String,
    connectionParamsJson: String,
    displayName: String,
    shortName: String,
    longName: String,
    role: String,
    hexId: String,
    slotIndex: Long,
    connectionStateJson: String,
    userExplicitlyDisconnected: Long,
    usePreset: Long?,
    modemPreset: Long?,
    txEnabled: Long?,
    txPower: Long?,
    bandwidth: Long?,
    spreadFactor: Long?,
    codingRate: Long?,
    frequencySlot: Long?,
    frequency: Long?,
    networkId: String?,
    radioTakeoverAcknowledged: Long,
    firmwareVersion: String,
    phoneProvidesPosition: Long,
    fixedLatitudeE7: Long?,
    fixedLongitudeE7: Long?,
    fixedAltitudeMeters: Long?,
    meshcoreContactsSince: Long,
  ) {
    // The 29 placeholders, the parameter count 29 and the 29 binds below must all agree.
    // trimMargin strips the leading "|" from each line before the SQL reaches the driver. In
    // SQLite, INSERT OR REPLACE removes a conflicting row before inserting. Every column is
    // supplied, so no old value survives.
    driver.execute(545776895, """
        |INSERT OR REPLACE INTO NodeEntity (
        |    id, protocol, connectionType, connectionParamsJson, displayName, shortName, longName,
        |    role, hexId, slotIndex, connectionStateJson, userExplicitlyDisconnected, usePreset,
        |    modemPreset, txEnabled, txPower, bandwidth, spreadFactor, codingRate, frequencySlot,
        |    frequency, networkId, radioTakeoverAcknowledged, firmwareVersion, phoneProvidesPosition,
        |    fixedLatitudeE7, fixedLongitudeE7, fixedAltitudeMeters, meshcoreContactsSince
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 29) {
          // Bind indexes are zero-based and follow the column list order. Inserting or removing
          // one bind shifts every later value into the wrong column.
          bindString(0, id)
          bindString(1, protocol)
          bindString(2, connectionType)
          bindString(3, connectionParamsJson)
          bindString(4, displayName)
          bindString(5, shortName)
          bindString(6, longName)
          bindString(7, role)
          bindString(8, hexId)
          bindLong(9, slotIndex)
          bindString(10, connectionStateJson)
          bindLong(11, userExplicitlyDisconnected)
          // The nullable Long values bind as SQL NULL when they are null.
          bindLong(12, usePreset)
          bindLong(13, modemPreset)
          bindLong(14, txEnabled)
          bindLong(15, txPower)
          bindLong(16, bandwidth)
          bindLong(17, spreadFactor)
          bindLong(18, codingRate)
          bindLong(19, frequencySlot)
          bindLong(20, frequency)
          // A null here stores the node without a network, so it is counted by
          // countWithoutNetwork.
          bindString(21, networkId)
          bindLong(22, radioTakeoverAcknowledged)
          bindString(23, firmwareVersion)
          bindLong(24, phoneProvidesPosition)
          bindLong(25, fixedLatitudeE7)
          bindLong(26, fixedLongitudeE7)
          bindLong(27, fixedAltitudeMeters)
          bindLong(28, meshcoreContactsSince)
        }
    // The notification is sent whether or not the statement changed any row.
    notifyQueries(545776895) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Changes only the row whose id matches. An unknown id changes nothing and raises no error, but
   * listeners are still notified.
   */
  public fun setRadioTakeoverAcknowledged(radioTakeoverAcknowledged: Long, id: String) {
    driver.execute(1384459500, """UPDATE NodeEntity SET radioTakeoverAcknowledged = ? WHERE id = ?""", 2) {
          bindLong(0, radioTakeoverAcknowledged)
          bindString(1, id)
        }
    notifyQueries(1384459500) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Values come first and id comes last, matching the placeholder order. The same pattern holds
   * for every single-column setter below.
   */
  public fun setPhoneProvidesPosition(phoneProvidesPosition: Long, id: String) {
    driver.execute(-1247685801, """UPDATE NodeEntity SET phoneProvidesPosition = ? WHERE id = ?""", 2) {
          bindLong(0, phoneProvidesPosition)
          bindString(1, id)
        }
    notifyQueries(-1247685801) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Clears all three fixed-position columns in one statement, so they are never left half set.
   */
  public fun clearFixedPosition(id: String) {
    driver.execute(-1783913664, """
        |UPDATE NodeEntity
        |SET fixedLatitudeE7 = NULL, fixedLongitudeE7 = NULL, fixedAltitudeMeters = NULL
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(-1783913664) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * The parameters are nullable, so this can also write NULL into any one of the three columns and
   * leave the others set. The id binds at index 3, after the three values.
   */
  public fun setFixedPosition(
    fixedLatitudeE7: Long?,
    fixedLongitudeE7: Long?,
    fixedAltitudeMeters: Long?,
    id: String,
  ) {
    driver.execute(1303223115, """UPDATE NodeEntity SET fixedLatitudeE7 = ?, fixedLongitudeE7 = ?, fixedAltitudeMeters = ? WHERE id = ?""", 4) {
          bindLong(0, fixedLatitudeE7)
          bindLong(1, fixedLongitudeE7)
          bindLong(2, fixedAltitudeMeters)
          bindString(3, id)
        }
    notifyQueries(1303223115) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Overwrites the stored value outright. No comparison with the old value is made.
   */
  public fun setMeshcoreContactsSince(meshcoreContactsSince: Long, id: String) {
    driver.execute(1817368457, """UPDATE NodeEntity SET meshcoreContactsSince = ? WHERE id = ?""", 2) {
          bindLong(0, meshcoreContactsSince)
          bindString(1, id)
        }
    notifyQueries(1817368457) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * The whole JSON string replaces the stored one; nothing is merged.
   */
  public fun updateConnectionState(connectionStateJson: String, id: String) {
    driver.execute(-1265844614, """UPDATE NodeEntity SET connectionStateJson = ? WHERE id = ?""", 2) {
          bindString(0, connectionStateJson)
          bindString(1, id)
        }
    notifyQueries(-1265844614) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Changes only shortName. updateNodeInfo writes shortName together with longName, role and
   * hexId.
   */
  public fun updateShortName(shortName: String, id: String) {
    driver.execute(81136782, """UPDATE NodeEntity SET shortName = ? WHERE id = ?""", 2) {
          bindString(0, shortName)
          bindString(1, id)
        }
    notifyQueries(81136782) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Writes four name and identity columns in one statement for the matching id.
   */
  public fun updateNodeInfo(
    shortName: String,
    longName: String,
    role: String,
    hexId: String,
    id: String,
  ) {
    driver.execute(82408841, """UPDATE NodeEntity SET shortName = ?, longName = ?, role = ?, hexId = ? WHERE id = ?""", 5) {
          bindString(0, shortName)
          bindString(1, longName)
          bindString(2, role)
          bindString(3, hexId)
          bindString(4, id)
        }
    notifyQueries(82408841) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Replaces the stored firmware string for the matching id.
   */
  public fun updateFirmwareVersion(firmwareVersion: String, id: String) {
    driver.execute(-1198001980, """UPDATE NodeEntity SET firmwareVersion = ? WHERE id = ?""", 2) {
          bindString(0, firmwareVersion)
          bindString(1, id)
        }
    notifyQueries(-1198001980) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Writes the flag as a Long, as the other flag setters in this class do.
   */
  public fun updateExplicitDisconnect(userExplicitlyDisconnected: Long, id: String) {
    driver.execute(1887475305, """UPDATE NodeEntity SET userExplicitlyDisconnected = ? WHERE id = ?""", 2) {
          bindLong(0, userExplicitlyDisconnected)
          bindString(1, id)
        }
    notifyQueries(1887475305) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * All nine radio columns are written together. A null argument sets that column to NULL rather
   * than keeping its old value, so callers must pass every current value they want to keep.
   */
  public fun updateLoRaConfig(
    usePreset: Long?,
    modemPreset: Long?,
    txEnabled: Long?,
    txPower: Long?,
    bandwidth: Long?,
    spreadFactor: Long?,
    codingRate: Long?,
    frequencySlot: Long?,
    frequency: Long?,
    id: String,
  ) {
    // Ten placeholders: the nine radio values in order, then id at index 9.
    driver.execute(1547031149, """
        |UPDATE NodeEntity
        |SET usePreset = ?, modemPreset = ?, txEnabled = ?, txPower = ?, bandwidth = ?,
        |    spreadFactor = ?, codingRate = ?, frequencySlot = ?, frequency = ?
        |WHERE id = ?
        """.trimMargin(), 10) {
          bindLong(0, usePreset)
          bindLong(1, modemPreset)
          bindLong(2, txEnabled)
          bindLong(3, txPower)
          bindLong(4, bandwidth)
          bindLong(5, spreadFactor)
          bindLong(6, codingRate)
          bindLong(7, frequencySlot)
          bindLong(8, frequency)
          bindString(9, id)
        }
    notifyQueries(1547031149) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Passing null detaches the node from its network, so it then appears in countWithoutNetwork and
   * selectIdsWithoutNetwork.
   */
  public fun updateNetworkId(networkId: String?, id: String) {
    driver.execute(-122828976, """UPDATE NodeEntity SET networkId = ? WHERE id = ?""", 2) {
          bindString(0, networkId)
          bindString(1, id)
        }
    notifyQueries(-122828976) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Writes the connection parameters JSON and the display name together for one id.
   */
  public fun updateConnectionParams(connectionParamsJson: String, displayName: String, id: String) {
    driver.execute(-689423171, """UPDATE NodeEntity SET connectionParamsJson = ?, displayName = ? WHERE id = ?""", 3) {
          bindString(0, connectionParamsJson)
          bindString(1, displayName)
          bindString(2, id)
        }
    notifyQueries(-689423171) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Deleting an unknown id removes nothing, but listeners are still notified.
   */
  public fun delete(id: String) {
    driver.execute(48714107, """DELETE FROM NodeEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(48714107) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Has no WHERE clause, so every row is removed. With zero parameters, no binder block is passed.
   */
  public fun deleteAll() {
    driver.execute(-456918490, """DELETE FROM NodeEntity""", 0)
    notifyQueries(-456918490) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * A dedicated Query subclass for the statement with a bound parameter. It keeps the id so that
   * every re-execution binds the same value.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the table name that every write method emits. Any write to NodeEntity re-runs
     * this query, not only writes to this id's row.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("NodeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NodeEntity", listener = listener)
    }

    /**
     * Runs the single-parameter SELECT with the mapper Query passes in. The column list matches
     * the order used by selectAll.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-405108034,
        """SELECT NodeEntity.id, NodeEntity.protocol, NodeEntity.connectionType, NodeEntity.connectionParamsJson, NodeEntity.displayName, NodeEntity.shortName, NodeEntity.longName, NodeEntity.role, NodeEntity.hexId, NodeEntity.slotIndex, NodeEntity.connectionStateJson, NodeEntity.userExplicitlyDisconnected, NodeEntity.usePreset, NodeEntity.modemPreset, NodeEntity.txEnabled, NodeEntity.txPower, NodeEntity.bandwidth, NodeEntity.spreadFactor, NodeEntity.codingRate, NodeEntity.frequencySlot, NodeEntity.frequency, NodeEntity.networkId, NodeEntity.radioTakeoverAcknowledged, NodeEntity.firmwareVersion, NodeEntity.phoneProvidesPosition, NodeEntity.fixedLatitudeE7, NodeEntity.fixedLongitudeE7, NodeEntity.fixedAltitudeMeters, NodeEntity.meshcoreContactsSince FROM NodeEntity WHERE id = ?""",
        mapper, 1) {
      // The id fills the only placeholder, at index 0.
      bindString(0, id)
    }

    /**
     * Labels the query with its source file and query name, the same "Node.sq" and name pair the
     * other queries pass to Query.
     */
    override fun toString(): String = "Node.sq:selectById"
  }
}
