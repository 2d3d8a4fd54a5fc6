/*
 * Reads and writes position history rows, each holding a contact's latitudeE7/longitudeE7 over a
 * span from firstSeenMs to lastSeenMs. Read methods return lazy Query objects built from the
 * private inner classes below; each one keeps its bind arguments and runs its SQL through the
 * driver only when executed. Write methods run at once and then call notifyQueries with the table
 * name, so every Query listening on "PositionHistoryEntity" is told to re-run. A single row is
 * addressed by the pair contactId plus firstSeenMs throughout.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl lets callers group several of these statements in one transaction, for
 * example deleteOrphansConflictingWith followed by renameContactId.
 */
public class PositionHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields at most one row, the one with the largest lastSeenMs for the contact, and no row if the
   * contact has none. The mapper receives cursor columns 0 to 4 in SELECT order; each !! throws if
   * that column comes back NULL.
   */
  public fun <T : Any> selectLatestForContact(contactId: String, mapper: (
    contactId: String,
    firstSeenMs: Long,
    lastSeenMs: Long,
    latitudeE7: Long,
    longitudeE7: Long,
  ) -> T): Query<T> = SelectLatestForContactQuery(contactId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Same query as above, mapped straight into a PositionHistoryEntity.
   */
  public fun selectLatestForContact(contactId: String): Query<PositionHistoryEntity> =
      selectLatestForContact(contactId) { contactId_, firstSeenMs, lastSeenMs, latitudeE7, longitudeE7 ->
    PositionHistoryEntity(
      contactId_,
      firstSeenMs,
      lastSeenMs,
      latitudeE7,
      longitudeE7
    )
  }

  /**
   * Returns up to limit rows, newest lastSeenMs first. For example, with rows whose lastSeenMs are
   * 10, 20, 30 and 40 and a limit of 3, the result is 40, 30, 20.
   */
  public fun <T : Any> selectRecentForContact(
    contactId: String,
    limit: Long,
    mapper: (
      contactId: String,
      firstSeenMs: Long,
      lastSeenMs: Long,
      latitudeE7: Long,
      longitudeE7: Long,
    ) -> T,
  ): Query<T> = SelectRecentForContactQuery(contactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Entity-mapping form of selectRecentForContact.
   */
  public fun selectRecentForContact(contactId: String, limit: Long): Query<PositionHistoryEntity> =
      selectRecentForContact(contactId, limit) { contactId_, firstSeenMs, lastSeenMs, latitudeE7, longitudeE7 ->
    PositionHistoryEntity(
      contactId_,
      firstSeenMs,
      lastSeenMs,
      latitudeE7,
      longitudeE7
    )
  }

  /**
   * Unlike selectRecentForContact, this orders by firstSeenMs ascending, so it returns the oldest
   * spans first, up to limit.
   */
  public fun <T : Any> selectForContact(
    contactId: String,
    limit: Long,
    mapper: (
      contactId: String,
      firstSeenMs: Long,
      lastSeenMs: Long,
      latitudeE7: Long,
      longitudeE7: Long,
    ) -> T,
  ): Query<T> = SelectForContactQuery(contactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Entity-mapping form of selectForContact.
   */
  public fun selectForContact(contactId: String, limit: Long): Query<PositionHistoryEntity> =
      selectForContact(contactId, limit) { contactId_, firstSeenMs, lastSeenMs, latitudeE7, longitudeE7 ->
    PositionHistoryEntity(
      contactId_,
      firstSeenMs,
      lastSeenMs,
      latitudeE7,
      longitudeE7
    )
  }

  /**
   * Exact lookup by the contactId and firstSeenMs pair.
   */
  public fun <T : Any> selectAt(
    contactId: String,
    firstSeenMs: Long,
    mapper: (
      contactId: String,
      firstSeenMs: Long,
      lastSeenMs: Long,
      latitudeE7: Long,
      longitudeE7: Long,
    ) -> T,
  ): Query<T> = SelectAtQuery(contactId, firstSeenMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * The trailing underscores keep the lambda parameters from shadowing the method's own arguments.
   */
  public fun selectAt(contactId: String, firstSeenMs: Long): Query<PositionHistoryEntity> =
      selectAt(contactId, firstSeenMs) { contactId_, firstSeenMs_, lastSeenMs, latitudeE7, longitudeE7 ->
    PositionHistoryEntity(
      contactId_,
      firstSeenMs_,
      lastSeenMs,
      latitudeE7,
      longitudeE7
    )
  }

  /**
   * Removes the single span identified by contactId and firstSeenMs.
   */
  public fun deleteOne(contactId: String, firstSeenMs: Long) {
    // The leading number is the statement identifier; notifyQueries below passes the same one.
    driver.execute(-1571303421, """
        |DELETE FROM PositionHistoryEntity
        |WHERE contactId = ? AND firstSeenMs = ?
        """.trimMargin(), 2) {
          bindString(0, contactId)
          bindLong(1, firstSeenMs)
        }
    // Listeners are notified even when the statement matched no row.
    notifyQueries(-1571303421) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * Only lastSeenMs changes, so the row keeps its key and stays reachable by selectAt. The
   * parameter order matches the bind order: the new lastSeenMs goes to placeholder 0 and the key
   * to placeholders 1 and 2.
   */
  public fun extendLastSeen(
    lastSeenMs: Long,
    contactId: String,
    firstSeenMs: Long,
  ) {
    driver.execute(-311866077, """
        |UPDATE PositionHistoryEntity SET lastSeenMs = ?
        |WHERE contactId = ? AND firstSeenMs = ?
        """.trimMargin(), 3) {
          bindLong(0, lastSeenMs)
          bindString(1, contactId)
          bindLong(2, firstSeenMs)
        }
    notifyQueries(-311866077) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * Placeholders 0 to 4 follow the column list in the INSERT text.
   */
  public fun insert(
    contactId: String,
    firstSeenMs: Long,
    lastSeenMs: Long,
    latitudeE7: Long,
    longitudeE7: Long,
  ) {
    driver.execute(1139754097, """
        |INSERT INTO PositionHistoryEntity (contactId, firstSeenMs, lastSeenMs, latitudeE7, longitudeE7)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, contactId)
          bindLong(1, firstSeenMs)
          bindLong(2, lastSeenMs)
          bindLong(3, latitudeE7)
          bindLong(4, longitudeE7)
        }
    notifyQueries(1139754097) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * Keeps the keep rows with the largest lastSeenMs and deletes the rest of the contact's rows.
   * The subquery picks the firstSeenMs of the rows to keep, so contactId is bound twice. For
   * example, 5 rows with keep = 2 delete 3 rows. With keep = 0 the subquery is empty, NOT IN holds
   * for every row, and all of the contact's rows go.
   */
  public fun trimByCount(contactId: String, keep: Long) {
    driver.execute(1885789630, """
        |DELETE FROM PositionHistoryEntity
        |WHERE contactId = ? AND firstSeenMs NOT IN (
        |    SELECT firstSeenMs FROM PositionHistoryEntity WHERE contactId = ?
        |    ORDER BY lastSeenMs DESC LIMIT ?
        |)
        """.trimMargin(), 3) {
          bindString(0, contactId)
          bindString(1, contactId)
          bindLong(2, keep)
        }
    notifyQueries(1885789630) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * The comparison is strict. With cutoffMs = 1000, a row whose lastSeenMs is 999 is deleted while
   * one at 1000 stays.
   */
  public fun trimByAge(contactId: String, cutoffMs: Long) {
    driver.execute(-1723177618, """
        |DELETE FROM PositionHistoryEntity
        |WHERE contactId = ? AND lastSeenMs < ?
        """.trimMargin(), 2) {
          bindString(0, contactId)
          bindLong(1, cutoffMs)
        }
    notifyQueries(-1723177618) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * Removes every span for one contact; other contacts are untouched.
   */
  public fun deleteForContact(contactId: String) {
    driver.execute(1777348314, """DELETE FROM PositionHistoryEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(1777348314) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * Moves all of oldId's rows to newId. newId comes first in the parameter list because it fills
   * the SET placeholder.
   */
  public fun renameContactId(newId: String, oldId: String) {
    driver.execute(-1507278587, """UPDATE PositionHistoryEntity SET contactId = ? WHERE contactId = ?""", 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(-1507278587) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * Deletes oldId rows whose firstSeenMs already exists under newId. For example, if oldId has
   * rows at 5 and 7 and newId has one at 7, only oldId's row at 7 is removed. Call it before
   * renameContactId so the rename never leaves two rows sharing contactId and firstSeenMs.
   */
  public fun deleteOrphansConflictingWith(oldId: String, newId: String) {
    driver.execute(963914382, """
        |DELETE FROM PositionHistoryEntity
        |WHERE contactId = ?
        |  AND firstSeenMs IN (
        |    SELECT firstSeenMs FROM PositionHistoryEntity WHERE contactId = ?
        |  )
        """.trimMargin(), 2) {
          bindString(0, oldId)
          bindString(1, newId)
        }
    notifyQueries(963914382) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * Takes no arguments, so the parameter count is 0 and there is no binder block.
   */
  public fun deleteAll() {
    driver.execute(-1571316930, """DELETE FROM PositionHistoryEntity""", 0)
    notifyQueries(-1571316930) { emit -> emit("PositionHistoryEntity") }
  }

  /**
   * This is an inner class, so it uses the enclosing driver. Listeners are registered on the table
   * name, which is exactly what every write method above notifies.
   */
  private inner class SelectLatestForContactQuery<out T : Any>(
    public val contactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PositionHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PositionHistoryEntity", listener = listener)
    }

    /**
     * Arguments are bound anew on each execution, so re-running after a notification reads fresh
     * rows with the same contactId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1949766446, """
        |SELECT PositionHistoryEntity.contactId, PositionHistoryEntity.firstSeenMs, PositionHistoryEntity.lastSeenMs, PositionHistoryEntity.latitudeE7, PositionHistoryEntity.longitudeE7 FROM PositionHistoryEntity WHERE contactId = ? ORDER BY lastSeenMs DESC LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, contactId)
    }

    /**
     * Label naming the query, used by toString.
     */
    override fun toString(): String = "PositionHistory.sq:selectLatestForContact"
  }

  /**
   * Holds both contactId and limit so that re-runs repeat the same window.
   */
  private inner class SelectRecentForContactQuery<out T : Any>(
    public val contactId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PositionHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PositionHistoryEntity", listener = listener)
    }

    /**
     * ORDER BY comes before LIMIT, so the limit cuts off the oldest lastSeenMs rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(376384166, """
        |SELECT PositionHistoryEntity.contactId, PositionHistoryEntity.firstSeenMs, PositionHistoryEntity.lastSeenMs, PositionHistoryEntity.latitudeE7, PositionHistoryEntity.longitudeE7 FROM PositionHistoryEntity WHERE contactId = ?
        |ORDER BY lastSeenMs DESC LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "PositionHistory.sq:selectRecentForContact"
  }

  /**
   * Same shape as SelectRecentForContactQuery, but its SQL sorts by firstSeenMs ascending.
   */
  private inner class SelectForContactQuery<out T : Any>(
    public val contactId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PositionHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PositionHistoryEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-669602581, """
        |SELECT PositionHistoryEntity.contactId, PositionHistoryEntity.firstSeenMs, PositionHistoryEntity.lastSeenMs, PositionHistoryEntity.latitudeE7, PositionHistoryEntity.longitudeE7 FROM PositionHistoryEntity WHERE contactId = ?
        |ORDER BY firstSeenMs ASC LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "PositionHistory.sq:selectForContact"
  }

  /**
   * Both key parts are held so that a re-run after any table change looks up the same row.
   */
  private inner class SelectAtQuery<out T : Any>(
    public val contactId: String,
    public val firstSeenMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PositionHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PositionHistoryEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(736813575, """
        |SELECT PositionHistoryEntity.contactId, PositionHistoryEntity.firstSeenMs, PositionHistoryEntity.lastSeenMs, PositionHistoryEntity.latitudeE7, PositionHistoryEntity.longitudeE7 FROM PositionHistoryEntity
        |WHERE contactId = ? AND firstSeenMs = ?
        """.trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindLong(1, firstSeenMs)
    }

    override fun toString(): String = "PositionHistory.sq:selectAt"
  }
}
