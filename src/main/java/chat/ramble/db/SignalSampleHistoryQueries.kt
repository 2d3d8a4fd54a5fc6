/*
 * Wraps SQL over the SignalSampleEntity table, a per-contact series of rssi and snr readings with
 * the receiving network and node. The reads return Query objects whose listeners attach to the
 * table name. Every write runs one statement through the driver and then calls notifyQueries with
 * that same table name, so live queries re-execute.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, so callers can wrap several of these writes in one transaction. Inside a
 * transaction, SQLDelight holds back the notifyQueries calls until commit, so listeners re-run
 * once.
 */
public class SignalSampleHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives all seven columns in table order; rssi, snr, networkId and nodeId stay
   * nullable.
   */
  public fun <T : Any> selectForContact(
    contactId: String,
    limit: Long,
    mapper: (
      id: String,
      contactId: String,
      timestampMs: Long,
      rssi: Long?,
      snr: Double?,
      networkId: String?,
      nodeId: String?,
    ) -> T,
  ): Query<T> = SelectForContactQuery(contactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * The lambda names its second value contactId_ so that it does not shadow this function's own
   * contactId parameter. Every column is passed through unchanged into a SignalSampleEntity.
   */
  public fun selectForContact(contactId: String, limit: Long): Query<SignalSampleEntity> = selectForContact(contactId, limit) { id, contactId_, timestampMs, rssi, snr, networkId, nodeId ->
    SignalSampleEntity(
      id,
      contactId_,
      timestampMs,
      rssi,
      snr,
      networkId,
      nodeId
    )
  }

  /**
   * Same columns as selectForContact, across every contact heard on one network.
   */
  public fun <T : Any> selectForNetwork(
    networkId: String,
    sinceMs: Long,
    limit: Long,
    mapper: (
      id: String,
      contactId: String,
      timestampMs: Long,
      rssi: Long?,
      snr: Double?,
      networkId: String?,
      nodeId: String?,
    ) -> T,
  ): Query<T> = SelectForNetworkQuery(networkId, sinceMs, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Same mapping as the per-contact overload; networkId_ avoids shadowing the networkId argument.
   */
  public fun selectForNetwork(
    networkId: String,
    sinceMs: Long,
    limit: Long,
  ): Query<SignalSampleEntity> = selectForNetwork(networkId, sinceMs, limit) { id, contactId, timestampMs, rssi, snr, networkId_, nodeId ->
    SignalSampleEntity(
      id,
      contactId,
      timestampMs,
      rssi,
      snr,
      networkId_,
      nodeId
    )
  }

  public fun insert(
    id: String,
    contactId: String,
    timestampMs: Long,
    rssi: Long?,
    snr: Double?,
    networkId: String?,
    nodeId: String?,
  ) {
    // With OR IGNORE, a row that breaks a constraint, such as a repeated key, is skipped without
    // an error. The notification below still fires for a skipped row.
    driver.execute(-1420568055, """
        |INSERT OR IGNORE INTO SignalSampleEntity
        |(id, contactId, timestampMs, rssi, snr, networkId, nodeId)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, contactId)
          bindLong(2, timestampMs)
          // rssi, snr, networkId and nodeId may be null, and a null is bound as SQL NULL.
          bindLong(3, rssi)
          bindDouble(4, snr)
          bindString(5, networkId)
          bindString(6, nodeId)
        }
    // The notification uses the same identifier as the statement. It emits the table name that
    // both query classes register their listeners under.
    notifyQueries(-1420568055) { emit ->
      emit("SignalSampleEntity")
    }
  }

  public fun trimByCount(contactId: String, keep: Long) {
    // Deletes the samples strictly older than the keep-th newest one; with fewer than keep rows
    // the subquery is NULL and nothing is deleted.
    driver.execute(1291323174, """
        |DELETE FROM SignalSampleEntity
        |WHERE contactId = ? AND timestampMs < (
        |    SELECT timestampMs FROM SignalSampleEntity WHERE contactId = ?
        |    ORDER BY timestampMs DESC LIMIT 1 OFFSET ?
        |)
        """.trimMargin(), 3) {
          // The contact id is bound twice because the outer DELETE and the subquery each have
          // their own placeholder.
          bindString(0, contactId)
          bindString(1, contactId)
          // OFFSET is zero-based, so keep - 1 selects the keep-th newest timestamp. Example: keep
          // = 3 with timestamps 10, 20, 30, 40, 50 gives OFFSET 2 and a cutoff of 30, so 10 and 20
          // are deleted. Every row sharing the cutoff timestamp survives, so ties can leave more
          // than keep rows. SQLite treats a negative offset as zero, so keep = 0 behaves like keep
          // = 1.
          bindLong(2, keep - 1)
        }
    notifyQueries(1291323174) { emit ->
      emit("SignalSampleEntity")
    }
  }

  /**
   * The comparison is strict. With cutoffMs = 1000, a sample at 1000 is kept and one at 999 is
   * deleted. Other contacts' rows are never touched.
   */
  public fun trimByAge(contactId: String, cutoffMs: Long) {
    driver.execute(-1956198186, """
        |DELETE FROM SignalSampleEntity
        |WHERE contactId = ? AND timestampMs < ?
        """.trimMargin(), 2) {
          bindString(0, contactId)
          bindLong(1, cutoffMs)
        }
    notifyQueries(-1956198186) { emit ->
      emit("SignalSampleEntity")
    }
  }

  public fun deleteForContact(contactId: String) {
    // Removes every sample of one contact. Listeners are notified even when no row matched.
    driver.execute(1747494514, """DELETE FROM SignalSampleEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(1747494514) { emit ->
      emit("SignalSampleEntity")
    }
  }

  public fun renameContactId(newId: String, oldId: String) {
    // The binding order follows the SQL: the new id fills SET and the old id fills WHERE. Swapping
    // the arguments would move the other contact's rows instead.
    driver.execute(431421037, """UPDATE SignalSampleEntity SET contactId = ? WHERE contactId = ?""", 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(431421037) { emit ->
      emit("SignalSampleEntity")
    }
  }

  public fun deleteAll() {
    // Takes no parameters, so no binder lambda is passed.
    driver.execute(-1804337498, """DELETE FROM SignalSampleEntity""", 0)
    notifyQueries(-1804337498) { emit ->
      emit("SignalSampleEntity")
    }
  }

  /**
   * An inner class, so it can reach the enclosing driver. Its parameters are kept as properties so
   * that every re-execution binds the same values.
   */
  private inner class SelectForContactQuery<out T : Any>(
    public val contactId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners attach to the whole table. Because of this, a write for any contact re-runs this
     * query, not just a write for this one.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("SignalSampleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SignalSampleEntity", listener = listener)
    }

    /**
     * Newest first, so LIMIT keeps the most recent samples.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-699456381, """
    |SELECT SignalSampleEntity.id, SignalSampleEntity.contactId, SignalSampleEntity.timestampMs, SignalSampleEntity.rssi, SignalSampleEntity.snr, SignalSampleEntity.networkId, SignalSampleEntity.nodeId FROM SignalSampleEntity
    |WHERE contactId = ?
    |ORDER BY timestampMs DESC LIMIT ?
    """.trimMargin(), mapper, 2) {
      // The binding order matches the two placeholders: the contact id, then the row cap.
      bindString(0, contactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "SignalSampleHistory.sq:selectForContact"
  }

  /**
   * The limit caps the combined rows from all contacts on the network, not each contact
   * separately.
   */
  private inner class SelectForNetworkQuery<out T : Any>(
    public val networkId: String,
    public val sinceMs: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Like the per-contact query, this attaches to the table name, so any write re-runs it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("SignalSampleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SignalSampleEntity", listener = listener)
    }

    /**
     * sinceMs is inclusive; rows written before migration 60 have no networkId and never match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(192502417, """
    |SELECT SignalSampleEntity.id, SignalSampleEntity.contactId, SignalSampleEntity.timestampMs, SignalSampleEntity.rssi, SignalSampleEntity.snr, SignalSampleEntity.networkId, SignalSampleEntity.nodeId FROM SignalSampleEntity
    |WHERE networkId = ? AND timestampMs >= ?
    |ORDER BY timestampMs DESC LIMIT ?
    """.trimMargin(), mapper, 3) {
      bindString(0, networkId)
      bindLong(1, sinceMs)
      // The limit is bound last, after the network id and the inclusive start time.
      bindLong(2, limit)
    }

    override fun toString(): String = "SignalSampleHistory.sq:selectForNetwork"
  }
}
