/*
 * Reads and writes rows of the IdentityEntity table through a SqlDriver, and hands callers Query
 * objects they can run once or observe. Each select has two forms: a generic one that turns a
 * cursor row into any type through a mapper lambda, and a shorthand that builds IdentityEntity
 * from the same eight columns. Writes run their statement and then call notifyQueries with the
 * table names they touched. That wakes the listeners the Query objects registered on the driver,
 * so observers re-run their select.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class IdentityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come back oldest first by createdAtMs. The table list passed to Query is what ties this
   * query to change notices for IdentityEntity.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    shortName: String,
    publicKey: ByteArray?,
    privateKey: ByteArray,
    createdAtMs: Long,
    updatedAtMs: Long,
    protocol: String,
  ) -> T): Query<T> = Query(-334835784, arrayOf("IdentityEntity"), driver, "Identity.sq", "selectAll",
      "SELECT IdentityEntity.id, IdentityEntity.name, IdentityEntity.shortName, IdentityEntity.publicKey, IdentityEntity.privateKey, IdentityEntity.createdAtMs, IdentityEntity.updatedAtMs, IdentityEntity.protocol FROM IdentityEntity ORDER BY createdAtMs") {
      // Cursor indexes follow the SELECT column order. Only publicKey may be NULL; a NULL in any
      // other column throws at its !! when the row is mapped.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getBytes(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun selectAll(): Query<IdentityEntity> = selectAll { id, name, shortName, publicKey,
      privateKey, createdAtMs, updatedAtMs, protocol ->
    IdentityEntity(
      id,
      name,
      shortName,
      publicKey,
      privateKey,
      createdAtMs,
      updatedAtMs,
      protocol
    )
  }

  /**
   * Wraps the id in a SelectByIdQuery, which binds it only when the query runs and yields the row
   * whose id equals it, or nothing.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    shortName: String,
    publicKey: ByteArray?,
    privateKey: ByteArray,
    createdAtMs: Long,
    updatedAtMs: Long,
    protocol: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getBytes(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun selectById(id: String): Query<IdentityEntity> = selectById(id) { id_, name, shortName,
      publicKey, privateKey, createdAtMs, updatedAtMs, protocol ->
    IdentityEntity(
      id_,
      name,
      shortName,
      publicKey,
      privateKey,
      createdAtMs,
      updatedAtMs,
      protocol
    )
  }

  /**
   * Find an identity by its raw private key bytes.
   */
  public fun <T : Any> selectByPrivateKey(privateKey: ByteArray, protocol: String, mapper: (
    id: String,
    name: String,
    shortName: String,
    publicKey: ByteArray?,
    privateKey: ByteArray,
    createdAtMs: Long,
    updatedAtMs: Long,
    protocol: String,
  ) -> T): Query<T> = SelectByPrivateKeyQuery(privateKey, protocol) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getBytes(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Find an identity by its raw private key bytes.
   */
  public fun selectByPrivateKey(privateKey: ByteArray, protocol: String):
      Query<IdentityEntity> = selectByPrivateKey(privateKey, protocol) { id, name, shortName,
      publicKey, privateKey_, createdAtMs, updatedAtMs, protocol_ ->
    IdentityEntity(
      id,
      name,
      shortName,
      publicKey,
      privateKey_,
      createdAtMs,
      updatedAtMs,
      protocol_
    )
  }

  /**
   * Matches on both key and protocol. A null publicKey finds rows whose publicKey is NULL, and
   * when several rows match, only the most recently updated one comes back.
   */
  public fun <T : Any> selectByPublicKey(publicKey: ByteArray?, protocol: String, mapper: (
    id: String,
    name: String,
    shortName: String,
    publicKey: ByteArray?,
    privateKey: ByteArray,
    createdAtMs: Long,
    updatedAtMs: Long,
    protocol: String,
  ) -> T): Query<T> = SelectByPublicKeyQuery(publicKey, protocol) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3),
      cursor.getBytes(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun selectByPublicKey(publicKey: ByteArray?, protocol: String):
      Query<IdentityEntity> = selectByPublicKey(publicKey, protocol) { id, name, shortName,
      publicKey_, privateKey, createdAtMs, updatedAtMs, protocol_ ->
    IdentityEntity(
      id,
      name,
      shortName,
      publicKey_,
      privateKey,
      createdAtMs,
      updatedAtMs,
      protocol_
    )
  }

  /**
   * Values are bound by position with no column list, so the argument order must match the table's
   * column order. With INSERT OR REPLACE, a row that clashes on a primary or unique key is removed
   * and this one is written in its place.
   */
  public fun upsert(
    id: String,
    name: String,
    shortName: String,
    publicKey: ByteArray?,
    privateKey: ByteArray,
    createdAtMs: Long,
    updatedAtMs: Long,
    protocol: String,
  ) {
    driver.execute(1213765980,
        """
        |INSERT OR REPLACE INTO IdentityEntity VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, shortName)
          bindBytes(3, publicKey)
          bindBytes(4, privateKey)
          bindLong(5, createdAtMs)
          bindLong(6, updatedAtMs)
          bindString(7, protocol)
        }
    // Runs only after the write, so listeners on IdentityEntity, including every select Query
    // here, re-run and see the new row.
    notifyQueries(1213765980) { emit ->
      emit("IdentityEntity")
    }
  }

  public fun delete(id: String) {
    driver.execute(716703192, """DELETE FROM IdentityEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    // Also emits AprsStationEntity, so queries listening on that table re-run when an identity is
    // removed, not only identity queries.
    notifyQueries(716703192) { emit ->
      emit("AprsStationEntity")
      emit("IdentityEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(1022430377, """DELETE FROM IdentityEntity""", 0)
    // Sends the same two table notices as delete, once for the whole wipe.
    notifyQueries(1022430377) { emit ->
      emit("AprsStationEntity")
      emit("IdentityEntity")
    }
  }

  /**
   * Keeps its bind argument as a field and binds it only in execute, so each run, and each re-run
   * after a change notice, reads the current table with the same id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on IdentityEntity is what lets notifyQueries from upsert, delete and deleteAll
     * reach this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("IdentityEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("IdentityEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1789933413,
        """SELECT IdentityEntity.id, IdentityEntity.name, IdentityEntity.shortName, IdentityEntity.publicKey, IdentityEntity.privateKey, IdentityEntity.createdAtMs, IdentityEntity.updatedAtMs, IdentityEntity.protocol FROM IdentityEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Identity.sq:selectById"
  }

  /**
   * Matches the blob bytes exactly together with protocol. Unlike selectByPublicKey, it has no
   * ORDER BY or LIMIT, so every matching row is returned, in no set order.
   */
  private inner class SelectByPrivateKeyQuery<out T : Any>(
    public val privateKey: ByteArray,
    public val protocol: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("IdentityEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("IdentityEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2050381476,
        """SELECT IdentityEntity.id, IdentityEntity.name, IdentityEntity.shortName, IdentityEntity.publicKey, IdentityEntity.privateKey, IdentityEntity.createdAtMs, IdentityEntity.updatedAtMs, IdentityEntity.protocol FROM IdentityEntity WHERE privateKey = ? AND protocol = ?""",
        mapper, 2) {
      bindBytes(0, privateKey)
      bindString(1, protocol)
    }

    override fun toString(): String = "Identity.sq:selectByPrivateKey"
  }

  private inner class SelectByPublicKeyQuery<out T : Any>(
    public val publicKey: ByteArray?,
    public val protocol: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("IdentityEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("IdentityEntity", listener = listener)
    }

    /**
     * The SQL text changes with publicKey. Under =, SQL NULL never equals anything, so a null key
     * switches the operator to IS. Because the text varies, null is passed as the identifier
     * instead of one fixed number shared by two different statements.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT IdentityEntity.id, IdentityEntity.name, IdentityEntity.shortName, IdentityEntity.publicKey, IdentityEntity.privateKey, IdentityEntity.createdAtMs, IdentityEntity.updatedAtMs, IdentityEntity.protocol FROM IdentityEntity
    |WHERE publicKey ${ if (publicKey == null) "IS" else "=" } ? AND protocol = ?
    |ORDER BY updatedAtMs DESC
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      // Bound with bindBytes even when null, so the placeholder gets SQL NULL and the IS form
      // matches rows whose publicKey is NULL.
      bindBytes(0, publicKey)
      bindString(1, protocol)
    }

    override fun toString(): String = "Identity.sq:selectByPublicKey"
  }
}
