/*
 * Reads and writes the MultiNodeDeviceEntity table through a SqlDriver and keeps live queries
 * current. Each reader exists as a generic form, which pulls columns 0–7 from the cursor and hands
 * them to a caller-supplied mapper, and as a shorthand that builds a MultiNodeDeviceEntity. Every
 * write runs its statement and then calls notifyQueries with the table name, which is how queries
 * listening on that table learn to re-run. selectById relies on a private Query subclass that
 * binds the id on every execution.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MultiNodeDeviceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns all rows ordered by name. The !! on the non-null columns throws NullPointerException
   * if a NULL is read there, while capabilities and slots pass through as null.
   */
  public fun <T : Any> selectAll(mapper: (
    deviceId: String,
    name: String,
    linkJson: String,
    hwModel: String,
    fwVersion: String,
    capabilities: ByteArray?,
    slots: ByteArray?,
    lastConnectedMs: Long,
  ) -> T): Query<T> = Query(-2060113369, arrayOf("MultiNodeDeviceEntity"), driver,
      "MultiNodeDevice.sq", "selectAll",
      "SELECT MultiNodeDeviceEntity.deviceId, MultiNodeDeviceEntity.name, MultiNodeDeviceEntity.linkJson, MultiNodeDeviceEntity.hwModel, MultiNodeDeviceEntity.fwVersion, MultiNodeDeviceEntity.capabilities, MultiNodeDeviceEntity.slots, MultiNodeDeviceEntity.lastConnectedMs FROM MultiNodeDeviceEntity ORDER BY name"
      , mapper = { cursor ->
    val deviceId = cursor.getString(0)!!
    val name = cursor.getString(1)!!
    val linkJson = cursor.getString(2)!!
    val hwModel = cursor.getString(3)!!
    val fwVersion = cursor.getString(4)!!
    val capabilities = cursor.getBytes(5)
    val slots = cursor.getBytes(6)
    val lastConnectedMs = cursor.getLong(7)!!
    mapper(
      deviceId,
      name,
      linkJson,
      hwModel,
      fwVersion,
      capabilities,
      slots,
      lastConnectedMs
    )
  })

  /**
   * Shorthand that maps each row of selectAll straight into a MultiNodeDeviceEntity.
   */
  public fun selectAll(): Query<MultiNodeDeviceEntity> = selectAll(
      { deviceId, name, linkJson, hwModel, fwVersion, capabilities, slots, lastConnectedMs ->
    MultiNodeDeviceEntity(
      deviceId,
      name,
      linkJson,
      hwModel,
      fwVersion,
      capabilities,
      slots,
      lastConnectedMs
    )
  })

  /**
   * Same column reads and null rules as selectAll, but limited to rows whose deviceId equals the
   * argument.
   */
  public fun <T : Any> selectById(deviceId: String, mapper: (
    deviceId: String,
    name: String,
    linkJson: String,
    hwModel: String,
    fwVersion: String,
    capabilities: ByteArray?,
    slots: ByteArray?,
    lastConnectedMs: Long,
  ) -> T): Query<T> = SelectByIdQuery(deviceId) { cursor ->
    val deviceId_ = cursor.getString(0)!!
    val name = cursor.getString(1)!!
    val linkJson = cursor.getString(2)!!
    val hwModel = cursor.getString(3)!!
    val fwVersion = cursor.getString(4)!!
    val capabilities = cursor.getBytes(5)
    val slots = cursor.getBytes(6)
    val lastConnectedMs = cursor.getLong(7)!!
    mapper(
      deviceId_,
      name,
      linkJson,
      hwModel,
      fwVersion,
      capabilities,
      slots,
      lastConnectedMs
    )
  }

  public fun selectById(deviceId: String): Query<MultiNodeDeviceEntity> = selectById(deviceId,
      { deviceId_, name, linkJson, hwModel, fwVersion, capabilities, slots, lastConnectedMs ->
    MultiNodeDeviceEntity(
      deviceId_,
      name,
      linkJson,
      hwModel,
      fwVersion,
      capabilities,
      slots,
      lastConnectedMs
    )
  })

  /**
   * INSERT OR REPLACE with bare positional VALUES, so the eight binds must follow the table's
   * column order. A row that conflicts on a unique or primary key is replaced rather than raising
   * an error.
   */
  public fun upsert(
    deviceId: String,
    name: String,
    linkJson: String,
    hwModel: String,
    fwVersion: String,
    capabilities: ByteArray?,
    slots: ByteArray?,
    lastConnectedMs: Long,
  ) {
    driver.execute(-2070483635,
        """INSERT OR REPLACE INTO MultiNodeDeviceEntity VALUES (?, ?, ?, ?, ?, ?, ?, ?)""", 8) {
          bindString(0, deviceId)
          bindString(1, name)
          bindString(2, linkJson)
          bindString(3, hwModel)
          bindString(4, fwVersion)
          // The nullable arrays are passed to the driver as they are.
          bindBytes(5, capabilities)
          bindBytes(6, slots)
          bindLong(7, lastConnectedMs)
        }
    // Runs after the write so that listening queries re-read and see the new row; without it,
    // active observers would keep stale results.
    notifyQueries(-2070483635) { emit ->
      emit("MultiNodeDeviceEntity")
    }
  }

  /**
   * Matching no row is not an error, and listeners are still notified.
   */
  public fun deleteById(deviceId: String) {
    driver.execute(-313385669, """DELETE FROM MultiNodeDeviceEntity WHERE deviceId = ?""", 1) {
          bindString(0, deviceId)
        }
    notifyQueries(-313385669) { emit ->
      emit("MultiNodeDeviceEntity")
    }
  }

  /**
   * Empties the table, then notifies once; this also applies when the table was already empty.
   */
  public fun deleteAll() {
    driver.execute(-702847208, """DELETE FROM MultiNodeDeviceEntity""", 0)
    notifyQueries(-702847208) { emit ->
      emit("MultiNodeDeviceEntity")
    }
  }

  /**
   * Declared inner so it can reach the outer driver; the deviceId captured here is re-bound on
   * every execute.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val deviceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens by table name, so a write to any device row triggers a re-run, not only a write to
     * this id.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MultiNodeDeviceEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MultiNodeDeviceEntity", listener = listener)
    }

    /**
     * Executes the statement fresh each time and binds deviceId to the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(561036300,
        """SELECT MultiNodeDeviceEntity.deviceId, MultiNodeDeviceEntity.name, MultiNodeDeviceEntity.linkJson, MultiNodeDeviceEntity.hwModel, MultiNodeDeviceEntity.fwVersion, MultiNodeDeviceEntity.capabilities, MultiNodeDeviceEntity.slots, MultiNodeDeviceEntity.lastConnectedMs FROM MultiNodeDeviceEntity WHERE deviceId = ?""",
        mapper, 1) {
      bindString(0, deviceId)
    }

    /**
     * Identifies the query by source file and label, which helps when logging.
     */
    override fun toString(): String = "MultiNodeDevice.sq:selectById"
  }
}
