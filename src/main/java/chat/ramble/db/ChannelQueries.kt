/*
 * Stores and reads channel rows in the ChannelEntity table through a SqlDriver, with every read
 * returned as a live Query. Reads come in pairs: a generic overload maps the five columns by
 * position into any type, and a plain overload builds ChannelEntity from it. Writes run their
 * statement and then call notifyQueries with the ChannelEntity table, so listeners registered by
 * that table's Query objects re-run. Lookups that filter on psk build their SQL per call so that a
 * null key matches only null keys.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ChannelQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index in SELECT order (id, protocol, name, psk, createdMs); only psk may
   * be null, and the other four are asserted non-null with !!. Results come back sorted by name.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    protocol: String,
    name: String,
    psk: ByteArray?,
    createdMs: Long,
  ) -> T): Query<T> = Query(-1_310_284_683, arrayOf("ChannelEntity"), driver, "Channel.sq",
      "selectAll",
      """SELECT ChannelEntity.id, ChannelEntity.protocol, ChannelEntity.name, ChannelEntity.psk, ChannelEntity.createdMs FROM ChannelEntity ORDER BY name""",
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getLong(4)!!
    )
  })

  /**
   * Passes a mapper that places the five columns into ChannelEntity unchanged, in the same order.
   */
  public fun selectAll(): Query<ChannelEntity> = selectAll { id, protocol, name, psk, createdMs ->
    ChannelEntity(
      id,
      protocol,
      name,
      psk,
      createdMs
    )
  }

  /**
   * Builds a SelectByIdQuery, which binds id each time the query runs, so a re-run after a
   * notification sees current rows.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    protocol: String,
    name: String,
    psk: ByteArray?,
    createdMs: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getLong(4)!!
    )
  }

  public fun selectById(id: String): Query<ChannelEntity> = selectById(id) { id_, protocol, name,
      psk, createdMs ->
    ChannelEntity(
      id_,
      protocol,
      name,
      psk,
      createdMs
    )
  }

  /**
   * Rows for a single protocol, sorted by name like selectAll.
   */
  public fun <T : Any> selectByProtocol(protocol: String, mapper: (
    id: String,
    protocol: String,
    name: String,
    psk: ByteArray?,
    createdMs: Long,
  ) -> T): Query<T> = SelectByProtocolQuery(protocol) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getLong(4)!!
    )
  }

  public fun selectByProtocol(protocol: String): Query<ChannelEntity> = selectByProtocol(protocol) {
      id, protocol_, name, psk, createdMs ->
    ChannelEntity(
      id,
      protocol_,
      name,
      psk,
      createdMs
    )
  }

  /**
   * Returns at most one row (LIMIT 1) whose protocol, name and psk all match. A null psk matches
   * only rows whose psk is null, never rows that hold a key.
   */
  public fun <T : Any> selectByIdentity(
    protocol: String,
    name: String,
    psk: ByteArray?,
    mapper: (
      id: String,
      protocol: String,
      name: String,
      psk: ByteArray?,
      createdMs: Long,
    ) -> T,
  ): Query<T> = SelectByIdentityQuery(protocol, name, psk) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getLong(4)!!
    )
  }

  public fun selectByIdentity(
    protocol: String,
    name: String,
    psk: ByteArray?,
  ): Query<ChannelEntity> = selectByIdentity(protocol, name, psk) { id, protocol_, name_, psk_,
      createdMs ->
    ChannelEntity(
      id,
      protocol_,
      name_,
      psk_,
      createdMs
    )
  }

  /**
   * Matches rows of one protocol and psk whose name equals the literal in the SQL and that are
   * bound to networkId in NetworkChannelEntity. There is no LIMIT, so several rows may come back.
   */
  public fun <T : Any> selectUnnamedInNetwork(
    protocol: String,
    psk: ByteArray?,
    networkId: String,
    mapper: (
      id: String,
      protocol: String,
      name: String,
      psk: ByteArray?,
      createdMs: Long,
    ) -> T,
  ): Query<T> = SelectUnnamedInNetworkQuery(protocol, psk, networkId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getLong(4)!!
    )
  }

  public fun selectUnnamedInNetwork(
    protocol: String,
    psk: ByteArray?,
    networkId: String,
  ): Query<ChannelEntity> = selectUnnamedInNetwork(protocol, psk, networkId) { id, protocol_, name,
      psk_, createdMs ->
    ChannelEntity(
      id,
      protocol_,
      name,
      psk_,
      createdMs
    )
  }

  /**
   * Parameters bind in column order, 0 to 4. A null psk is bound as SQL NULL.
   */
  public fun insert(
    id: String,
    protocol: String,
    name: String,
    psk: ByteArray?,
    createdMs: Long,
  ) {
    driver.execute(77_852_489,
        """INSERT INTO ChannelEntity (id, protocol, name, psk, createdMs) VALUES (?, ?, ?, ?, ?)""",
        5) {
          bindString(0, id)
          bindString(1, protocol)
          bindString(2, name)
          bindBytes(3, psk)
          bindLong(4, createdMs)
        }
    // Without this call, Query objects already handed out would keep showing the rows as they were
    // before the insert.
    notifyQueries(77_852_489) { emit ->
      emit("ChannelEntity")
    }
  }

  public fun deleteById(id: String) {
    driver.execute(1_456_467_117, """DELETE FROM ChannelEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_456_467_117) { emit ->
      emit("ChannelEntity")
    }
  }

  /**
   * Removes every channel that no state references — neither a per-device
   * assignment ([ChannelAssignmentEntity.channelId]) nor a network binding
   * ([NetworkChannelEntity.channelId]) — and notifies ChannelEntity.
   */
  public fun deleteOrphans() {
    // No values are bound, so the parameter count is 0. trimMargin strips the leading | from each
    // SQL line.
    driver.execute(340_733_488, """
        |DELETE FROM ChannelEntity
        |WHERE id NOT IN (SELECT DISTINCT channelId FROM ChannelAssignmentEntity)
        |  AND id NOT IN (SELECT DISTINCT channelId FROM NetworkChannelEntity)
        """.trimMargin(), 0)
    notifyQueries(340_733_488) { emit ->
      emit("ChannelEntity")
    }
  }

  public fun deleteAll() {
    // Removes every row with no condition and notifies ChannelEntity the same way the other writes
    // do.
    driver.execute(46_981_478, """DELETE FROM ChannelEntity""", 0)
    notifyQueries(46_981_478) { emit ->
      emit("ChannelEntity")
    }
  }

  /**
   * Declared as an inner class so it can reach the outer class's driver. It listens only on
   * ChannelEntity because that is the only table its SQL reads.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ChannelEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChannelEntity", listener = listener)
    }

    /**
     * Runs on every execute, so the bound id is always this instance's id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_964_078_210,
        """SELECT ChannelEntity.id, ChannelEntity.protocol, ChannelEntity.name, ChannelEntity.psk, ChannelEntity.createdMs FROM ChannelEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Channel.sq:selectById"
  }

  private inner class SelectByProtocolQuery<out T : Any>(
    public val protocol: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ChannelEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChannelEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_414_826_309,
        """SELECT ChannelEntity.id, ChannelEntity.protocol, ChannelEntity.name, ChannelEntity.psk, ChannelEntity.createdMs FROM ChannelEntity WHERE protocol = ? ORDER BY name""",
        mapper, 1) {
      bindString(0, protocol)
    }

    override fun toString(): String = "Channel.sq:selectByProtocol"
  }

  /**
   * Keeps protocol, name and psk as fields, because execute must rebuild its SQL from psk each
   * time it runs.
   */
  private inner class SelectByIdentityQuery<out T : Any>(
    public val protocol: String,
    public val name: String,
    public val psk: ByteArray?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ChannelEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChannelEntity", listener = listener)
    }

    /**
     * The SQL text changes with psk, so no fixed statement identifier is passed. For psk = null
     * the last test becomes "psk IS ?" with NULL bound, which matches NULL rows. For a two-byte
     * key the test becomes "psk = ?", the first clause is false because "? IS NULL" fails, and
     * only rows with exactly those bytes match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT ChannelEntity.id, ChannelEntity.protocol, ChannelEntity.name, ChannelEntity.psk, ChannelEntity.createdMs FROM ChannelEntity
    |WHERE protocol = ?
    |  AND name = ?
    |  AND (
    |      (psk IS NULL AND ? IS NULL)
    |      OR psk ${ if (psk == null) "IS" else "=" } ?
    |  )
    |LIMIT 1
    """.trimMargin(), mapper, 4) {
      bindString(0, protocol)
      bindString(1, name)
      // The same psk fills two placeholders, one for "? IS NULL" and one for the psk comparison,
      // so there are four parameters in total.
      bindBytes(2, psk)
      bindBytes(3, psk)
    }

    override fun toString(): String = "Channel.sq:selectByIdentity"
  }

  /**
   * Uses the same null-aware psk test as SelectByIdentityQuery and adds a membership subquery on
   * networkId.
   */
  private inner class SelectUnnamedInNetworkQuery<out T : Any>(
    public val protocol: String,
    public val psk: ByteArray?,
    public val networkId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on NetworkChannelEntity as well, because changes to network bindings alter this
     * result even when ChannelEntity itself is unchanged.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("ChannelEntity", "NetworkChannelEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChannelEntity", "NetworkChannelEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT ChannelEntity.id, ChannelEntity.protocol, ChannelEntity.name, ChannelEntity.psk, ChannelEntity.createdMs FROM ChannelEntity
    |WHERE protocol = ?
    |  AND name = ''
    |  AND (
    |      (psk IS NULL AND ? IS NULL)
    |      OR psk ${ if (psk == null) "IS" else "=" } ?
    |  )
    |  AND id IN (SELECT channelId FROM NetworkChannelEntity WHERE networkId = ?)
    """.trimMargin(), mapper, 4) {
      // The binding order follows the placeholders in the SQL: protocol, psk for the IS NULL test,
      // psk for the comparison, then networkId for the subquery.
      bindString(0, protocol)
      bindBytes(1, psk)
      bindBytes(2, psk)
      bindString(3, networkId)
    }

    override fun toString(): String = "Channel.sq:selectUnnamedInNetwork"
  }
}
