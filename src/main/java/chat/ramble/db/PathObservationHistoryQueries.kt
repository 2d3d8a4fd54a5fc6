/*
 * Runs the SQL for the PathObservationEntity table: reads, inserts, trims, deletes and renames of
 * stored path observations. Each select returns a Query object that holds its arguments and runs
 * its SQL again on every execute, mapping cursor columns by position either through a caller's
 * mapper or into a row class. Each write runs its statement and then calls notifyQueries with the
 * table name, so listeners registered through a Query's addListener on that table are told to run
 * again. The networks query also joins and listens on ContactEntity.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class PathObservationHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in the SELECT order. The first five are asserted non-null with
   * !!, so a NULL stored there throws while mapping, while linkSnrJson, networkId and rxSnr may
   * come back null.
   */
  public fun <T : Any> selectForContactSince(
    contactId: String,
    sinceMs: Long,
    limit: Long,
    mapper: (
      id: String,
      contactId: String,
      timestampMs: Long,
      direction: String,
      pathJson: String,
      linkSnrJson: String?,
      networkId: String?,
      rxSnr: Double?,
    ) -> T,
  ): Query<T> = SelectForContactSinceQuery(contactId, sinceMs, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getDouble(7)
    )
  }

  /**
   * Fills PathObservationEntity from the generic overload. The lambda names its second argument
   * contactId_ so that it doesn't shadow this method's contactId parameter.
   */
  public fun selectForContactSince(
    contactId: String,
    sinceMs: Long,
    limit: Long,
  ): Query<PathObservationEntity> = selectForContactSince(contactId, sinceMs, limit) { id,
      contactId_, timestampMs, direction, pathJson, linkSnrJson, networkId, rxSnr ->
    PathObservationEntity(
      id,
      contactId_,
      timestampMs,
      direction,
      pathJson,
      linkSnrJson,
      networkId,
      rxSnr
    )
  }

  /**
   * Returns only INBOUND rows for a single network, newest first and capped at limit. A null
   * networkId selects rows whose networkId is NULL.
   */
  public fun <T : Any> selectInboundForNetworkSince(
    networkId: String?,
    sinceMs: Long,
    limit: Long,
    mapper: (
      contactId: String,
      pathJson: String,
    ) -> T,
  ): Query<T> = SelectInboundForNetworkSinceQuery(networkId, sinceMs, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectInboundForNetworkSince(
    networkId: String?,
    sinceMs: Long,
    limit: Long,
  ): Query<SelectInboundForNetworkSince> = selectInboundForNetworkSince(networkId, sinceMs,
      limit) { contactId, pathJson ->
    SelectInboundForNetworkSince(
      contactId,
      pathJson
    )
  }

  /**
   * Has no ORDER BY and no LIMIT, so rows come back in whatever order the engine chooses. DISTINCT
   * drops repeated (contactId, networkId, pathJson) triples, ignoring their timestamps.
   */
  public fun <T : Any> selectDistinctInboundSince(sinceMs: Long, mapper: (
    contactId: String,
    networkId: String?,
    pathJson: String,
  ) -> T): Query<T> = SelectDistinctInboundSinceQuery(sinceMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!
    )
  }

  public fun selectDistinctInboundSince(sinceMs: Long): Query<SelectDistinctInboundSince> =
      selectDistinctInboundSince(sinceMs) { contactId, networkId, pathJson ->
    SelectDistinctInboundSince(
      contactId,
      networkId,
      pathJson
    )
  }

  /**
   * hexUserId and role come from the LEFT JOIN, so they are null for observations whose contactId
   * has no ContactEntity row.
   */
  public fun <T : Any> selectForNetworksSince(
    networkIds: Collection<String?>,
    sinceMs: Long,
    mapper: (
      contactId: String,
      hexUserId: String?,
      role: String?,
      timestampMs: Long,
      direction: String,
      pathJson: String,
      linkSnrJson: String?,
      rxSnr: Double?,
    ) -> T,
  ): Query<T> = SelectForNetworksSinceQuery(networkIds, sinceMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getDouble(7)
    )
  }

  public fun selectForNetworksSince(networkIds: Collection<String?>, sinceMs: Long):
      Query<SelectForNetworksSince> = selectForNetworksSince(networkIds, sinceMs) { contactId,
      hexUserId, role, timestampMs, direction, pathJson, linkSnrJson, rxSnr ->
    SelectForNetworksSince(
      contactId,
      hexUserId,
      role,
      timestampMs,
      direction,
      pathJson,
      linkSnrJson,
      rxSnr
    )
  }

  /**
   * OR IGNORE means a row that would break a table constraint is skipped without an error, and
   * notifyQueries still fires afterwards.
   */
  public fun insert(
    id: String,
    contactId: String,
    timestampMs: Long,
    direction: String,
    pathJson: String,
    linkSnrJson: String?,
    networkId: String?,
    rxSnr: Double?,
  ) {
    driver.execute(166019445,
        """
    |INSERT OR IGNORE INTO PathObservationEntity
    |(id, contactId, timestampMs, direction, pathJson, linkSnrJson, networkId, rxSnr)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          // Binder indices are zero-based and fill the eight ? placeholders in order. A null
          // linkSnrJson, networkId or rxSnr is bound as SQL NULL.
          bindString(0, id)
          bindString(1, contactId)
          bindLong(2, timestampMs)
          bindString(3, direction)
          bindString(4, pathJson)
          bindString(5, linkSnrJson)
          bindString(6, networkId)
          bindDouble(7, rxSnr)
        }
    notifyQueries(166019445) { emit ->
      emit("PathObservationEntity")
    }
  }

  /**
   * The subquery sorts this contact's rows newest first and takes the timestamp at zero-based
   * position keep - 1, and only rows strictly older than it are deleted. For example, with
   * timestamps 50,40,30,20,10 and keep=2, OFFSET 1 picks 40, so 30, 20 and 10 go and rows tied at
   * 40 stay. If the contact has fewer than keep rows, the subquery yields NULL, the comparison is
   * never true and nothing is deleted.
   */
  public fun trimByCount(contactId: String, keep: Long) {
    driver.execute(-595958982,
        """
    |DELETE FROM PathObservationEntity
    |WHERE contactId = ? AND timestampMs < (
    |    SELECT timestampMs FROM PathObservationEntity WHERE contactId = ?
    |    ORDER BY timestampMs DESC LIMIT 1 OFFSET ?
    |)
    """.trimMargin(), 3) {
          // contactId is bound twice because it appears both in the outer DELETE and in the inner
          // SELECT.
          bindString(0, contactId)
          bindString(1, contactId)
          bindLong(2, keep - 1)
        }
    notifyQueries(-595958982) { emit ->
      emit("PathObservationEntity")
    }
  }

  /**
   * The comparison is strict, so a row stamped exactly at cutoffMs is kept.
   */
  public fun trimByAge(contactId: String, cutoffMs: Long) {
    driver.execute(-2043078166,
        """
    |DELETE FROM PathObservationEntity
    |WHERE contactId = ? AND timestampMs < ?
    """.trimMargin(), 2) {
          bindString(0, contactId)
          bindLong(1, cutoffMs)
        }
    notifyQueries(-2043078166) { emit ->
      emit("PathObservationEntity")
    }
  }

  /**
   * Does the same age cut as trimByAge, but across every contact at once.
   */
  public fun trimAllByAge(cutoffMs: Long) {
    driver.execute(-558003195, """DELETE FROM PathObservationEntity WHERE timestampMs < ?""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(-558003195) { emit ->
      emit("PathObservationEntity")
    }
  }

  public fun deleteForContact(contactId: String) {
    driver.execute(1507899102, """DELETE FROM PathObservationEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(1507899102) { emit ->
      emit("PathObservationEntity")
    }
  }

  /**
   * The parameter order follows the SQL, with the SET value before the WHERE value. Under OR
   * IGNORE, any row whose change would break a constraint keeps oldId and raises no error.
   */
  public fun renameContactId(newId: String, oldId: String) {
    driver.execute(700786817,
        """UPDATE OR IGNORE PathObservationEntity SET contactId = ? WHERE contactId = ?""", 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(700786817) { emit ->
      emit("PathObservationEntity")
    }
  }

  public fun deleteAll() {
    // The statement takes no parameters, so no binder is passed.
    driver.execute(-1891217478, """DELETE FROM PathObservationEntity""", 0)
    notifyQueries(-1891217478) { emit ->
      emit("PathObservationEntity")
    }
  }

  /**
   * The lower bound sinceMs is inclusive (>=). Rows come back newest first, with at most limit of
   * them.
   */
  private inner class SelectForContactSinceQuery<out T : Any>(
    public val contactId: String,
    public val sinceMs: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any write method in this class notifies this table name, so it reaches listeners added here.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("PathObservationEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PathObservationEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2096270219,
        """
    |SELECT PathObservationEntity.id, PathObservationEntity.contactId, PathObservationEntity.timestampMs, PathObservationEntity.direction, PathObservationEntity.pathJson, PathObservationEntity.linkSnrJson, PathObservationEntity.networkId, PathObservationEntity.rxSnr FROM PathObservationEntity
    |WHERE contactId = ? AND timestampMs >= ?
    |ORDER BY timestampMs DESC LIMIT ?
    """.trimMargin(), mapper, 3) {
      // These bindings fill contactId, sinceMs and limit, in the order their placeholders appear
      // in the SQL.
      bindString(0, contactId)
      bindLong(1, sinceMs)
      bindLong(2, limit)
    }

    override fun toString(): String = "PathObservationHistory.sq:selectForContactSince"
  }

  private inner class SelectInboundForNetworkSinceQuery<out T : Any>(
    public val networkId: String?,
    public val sinceMs: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PathObservationEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PathObservationEntity", listener = listener)
    }

    // A null networkId needs "IS" so that rows with a NULL networkId match.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT contactId, pathJson FROM PathObservationEntity
    |WHERE networkId ${ if (networkId == null) "IS" else "=" } ? AND direction = 'INBOUND' AND timestampMs >= ?
    |ORDER BY timestampMs DESC LIMIT ?
    """.trimMargin(), mapper, 3) {
      // The one placeholder takes networkId whichever operator was chosen. Because the SQL text
      // differs between the two forms, executeQuery gets a null identifier instead of a fixed one.
      bindString(0, networkId)
      bindLong(1, sinceMs)
      bindLong(2, limit)
    }

    override fun toString(): String = "PathObservationHistory.sq:selectInboundForNetworkSince"
  }

  /**
   * Takes only a time bound; unlike the per-network query, it spans every network and has no row
   * cap.
   */
  private inner class SelectDistinctInboundSinceQuery<out T : Any>(
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PathObservationEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PathObservationEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1943965643,
        """SELECT DISTINCT contactId, networkId, pathJson FROM PathObservationEntity
    |WHERE direction = 'INBOUND' AND timestampMs >= ?""".trimMargin(), mapper, 1) {
      bindLong(0, sinceMs)
    }

    override fun toString(): String = "PathObservationHistory.sq:selectDistinctInboundSince"
  }

  /**
   * Both of its fields feed the SQL text itself: the size of networkIds sets how many placeholders
   * the IN list gets.
   */
  private inner class SelectForNetworksSinceQuery<out T : Any>(
    public val networkIds: Collection<String?>,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * It also listens on ContactEntity, because changes there alter the joined hexUserId and role
     * values.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("PathObservationEntity", "ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PathObservationEntity", "ContactEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds a parenthesised placeholder list, for example "(?, ?, ?)" for three
      // IDs. The SQL therefore changes with the collection size, which is why the identifier
      // passed is null.
      val networkIdsIndexes = createArguments(count = networkIds.size)
      return driver.executeQuery(null,
          """
          |SELECT o.contactId, c.hexUserId, c.role, o.timestampMs, o.direction, o.pathJson, o.linkSnrJson, o.rxSnr
          |FROM PathObservationEntity o LEFT JOIN ContactEntity c ON c.id = o.contactId
          |WHERE o.networkId IN $networkIdsIndexes AND o.timestampMs >= ?
          """.trimMargin(), mapper, networkIds.size + 1) {
        // IDs fill indices 0 to n-1 and sinceMs takes index n. With two IDs, for example, sinceMs
        // lands at index 2, and the total of 3 matches networkIds.size + 1.
        networkIds.forEachIndexed { index, networkId ->
              bindString(index, networkId)
            }
        bindLong(networkIds.size, sinceMs)
      }
    }

    override fun toString(): String = "PathObservationHistory.sq:selectForNetworksSince"
  }
}
