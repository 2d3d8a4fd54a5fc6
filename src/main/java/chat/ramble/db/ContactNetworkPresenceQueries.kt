/*
 * Stores and reads presence rows in the ContactNetworkPresenceEntity table, one row per contact
 * and network pair, through SQLDelight's driver. Each read comes in two forms: a generic one that
 * passes the sixteen columns to a caller-supplied mapper, and a plain one that builds a
 * ContactNetworkPresenceEntity from them. Reads with parameters go through private inner Query
 * subclasses, which keep their arguments and bind them on every run; reads without parameters use
 * the library's Query factory. Every write runs one statement and then emits the table name, so
 * any live query over the table is told to re-run after any change. Most writes are UPDATEs keyed
 * on contactId and networkId, which change nothing until upsert has created that row.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Transaction support comes from TransacterImpl, and its driver runs every statement here. The
 * inherited notifyQueries is what signals the listeners that the query classes below register.
 */
public class ContactNetworkPresenceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every row of one contact, newest lastSeenMs first, so the first row is the network
   * where the contact was seen most recently. Cursor indexes 0 to 15 follow the SELECT column
   * order in SelectForContactQuery. A NULL in any column read with !! makes mapping that row
   * throw. lastNodeId, hops, inboundPathUpdatedMs, directRssiEwma and neighborConfirmedMs are
   * passed on as nullable.
   */
  public fun <T : Any> selectForContact(contactId: String, mapper: (
    contactId: String,
    networkId: String,
    lastNodeId: String?,
    lastSeenMs: Long,
    hops: Long?,
    recentHops: String,
    recentSnr: String,
    recentChannelUtilization: String,
    outboundPath: String,
    outboundPathHashMode: Long,
    inboundPath: String,
    inboundPathUpdatedMs: Long?,
    directPacketCount: Long,
    indirectPacketCount: Long,
    directRssiEwma: Double?,
    neighborConfirmedMs: Long?,
  ) -> T): Query<T> = SelectForContactQuery(contactId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getDouble(14),
      cursor.getLong(15)
    )
  }

  /**
   * Maps each row onto ContactNetworkPresenceEntity in column order. The lambda parameter is named
   * contactId_ so that it does not shadow the method argument.
   */
  public fun selectForContact(contactId: String): Query<ContactNetworkPresenceEntity> =
      selectForContact(contactId) { contactId_, networkId, lastNodeId, lastSeenMs, hops,
      recentHops, recentSnr, recentChannelUtilization, outboundPath, outboundPathHashMode,
      inboundPath, inboundPathUpdatedMs, directPacketCount, indirectPacketCount, directRssiEwma,
      neighborConfirmedMs ->
    ContactNetworkPresenceEntity(
      contactId_,
      networkId,
      lastNodeId,
      lastSeenMs,
      hops,
      recentHops,
      recentSnr,
      recentChannelUtilization,
      outboundPath,
      outboundPathHashMode,
      inboundPath,
      inboundPathUpdatedMs,
      directPacketCount,
      indirectPacketCount,
      directRssiEwma,
      neighborConfirmedMs
    )
  }

  /**
   * Reads the whole table in no defined order. The Query factory is given the table name, so this
   * query re-runs whenever any write below emits that name.
   */
  public fun <T : Any> selectAll(mapper: (
    contactId: String,
    networkId: String,
    lastNodeId: String?,
    lastSeenMs: Long,
    hops: Long?,
    recentHops: String,
    recentSnr: String,
    recentChannelUtilization: String,
    outboundPath: String,
    outboundPathHashMode: Long,
    inboundPath: String,
    inboundPathUpdatedMs: Long?,
    directPacketCount: Long,
    indirectPacketCount: Long,
    directRssiEwma: Double?,
    neighborConfirmedMs: Long?,
  ) -> T): Query<T> = Query(-1675988211, arrayOf("ContactNetworkPresenceEntity"), driver,
      "ContactNetworkPresence.sq", "selectAll",
      """
      |SELECT ContactNetworkPresenceEntity.contactId, ContactNetworkPresenceEntity.networkId, ContactNetworkPresenceEntity.lastNodeId, ContactNetworkPresenceEntity.lastSeenMs, ContactNetworkPresenceEntity.hops, ContactNetworkPresenceEntity.recentHops, ContactNetworkPresenceEntity.recentSnr, ContactNetworkPresenceEntity.recentChannelUtilization, ContactNetworkPresenceEntity.outboundPath, ContactNetworkPresenceEntity.outboundPathHashMode, ContactNetworkPresenceEntity.inboundPath, ContactNetworkPresenceEntity.inboundPathUpdatedMs, ContactNetworkPresenceEntity.directPacketCount, ContactNetworkPresenceEntity.indirectPacketCount, ContactNetworkPresenceEntity.directRssiEwma, ContactNetworkPresenceEntity.neighborConfirmedMs FROM ContactNetworkPresenceEntity
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getDouble(14),
      cursor.getLong(15)
    )
  }

  /**
   * Entity-building form of selectAll. An empty table gives an empty result, not an error.
   */
  public fun selectAll(): Query<ContactNetworkPresenceEntity> = selectAll { contactId, networkId,
      lastNodeId, lastSeenMs, hops, recentHops, recentSnr, recentChannelUtilization,
      outboundPath, outboundPathHashMode, inboundPath, inboundPathUpdatedMs, directPacketCount,
      indirectPacketCount, directRssiEwma, neighborConfirmedMs ->
    ContactNetworkPresenceEntity(
      contactId,
      networkId,
      lastNodeId,
      lastSeenMs,
      hops,
      recentHops,
      recentSnr,
      recentChannelUtilization,
      outboundPath,
      outboundPathHashMode,
      inboundPath,
      inboundPathUpdatedMs,
      directPacketCount,
      indirectPacketCount,
      directRssiEwma,
      neighborConfirmedMs
    )
  }

  /**
   * Reads only the two key columns of every row. This suits callers that only need to know which
   * contact and network pairs exist.
   */
  public fun <T : Any> selectAllPresenceIds(mapper: (contactId: String, networkId: String) -> T):
      Query<T> = Query(-93006224, arrayOf("ContactNetworkPresenceEntity"), driver,
      "ContactNetworkPresence.sq", "selectAllPresenceIds",
      """SELECT contactId, networkId FROM ContactNetworkPresenceEntity""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps each pair in SelectAllPresenceIds. A contact present on three networks appears three
   * times.
   */
  public fun selectAllPresenceIds(): Query<SelectAllPresenceIds> = selectAllPresenceIds { contactId,
      networkId ->
    SelectAllPresenceIds(
      contactId,
      networkId
    )
  }

  /**
   * Returns every contact's row on one network, newest lastSeenMs first, with the same column
   * order and null rules as selectForContact. The lambda parameter networkId_ avoids shadowing the
   * networkId argument.
   */
  public fun <T : Any> selectForNetwork(networkId: String, mapper: (
    contactId: String,
    networkId_: String,
    lastNodeId: String?,
    lastSeenMs: Long,
    hops: Long?,
    recentHops: String,
    recentSnr: String,
    recentChannelUtilization: String,
    outboundPath: String,
    outboundPathHashMode: Long,
    inboundPath: String,
    inboundPathUpdatedMs: Long?,
    directPacketCount: Long,
    indirectPacketCount: Long,
    directRssiEwma: Double?,
    neighborConfirmedMs: Long?,
  ) -> T): Query<T> = SelectForNetworkQuery(networkId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getDouble(14),
      cursor.getLong(15)
    )
  }

  /**
   * Entity form of selectForNetwork, keeping its newest-first order.
   */
  public fun selectForNetwork(networkId: String): Query<ContactNetworkPresenceEntity> =
      selectForNetwork(networkId) { contactId, networkId_, lastNodeId, lastSeenMs, hops, recentHops,
      recentSnr, recentChannelUtilization, outboundPath, outboundPathHashMode, inboundPath,
      inboundPathUpdatedMs, directPacketCount, indirectPacketCount, directRssiEwma,
      neighborConfirmedMs ->
    ContactNetworkPresenceEntity(
      contactId,
      networkId_,
      lastNodeId,
      lastSeenMs,
      hops,
      recentHops,
      recentSnr,
      recentChannelUtilization,
      outboundPath,
      outboundPathHashMode,
      inboundPath,
      inboundPathUpdatedMs,
      directPacketCount,
      indirectPacketCount,
      directRssiEwma,
      neighborConfirmedMs
    )
  }

  /**
   * Looks up the row for one exact contact and network pair. A pair with no row gives an empty
   * result.
   */
  public fun <T : Any> selectOne(
    contactId: String,
    networkId: String,
    mapper: (
      contactId: String,
      networkId: String,
      lastNodeId: String?,
      lastSeenMs: Long,
      hops: Long?,
      recentHops: String,
      recentSnr: String,
      recentChannelUtilization: String,
      outboundPath: String,
      outboundPathHashMode: Long,
      inboundPath: String,
      inboundPathUpdatedMs: Long?,
      directPacketCount: Long,
      indirectPacketCount: Long,
      directRssiEwma: Double?,
      neighborConfirmedMs: Long?,
    ) -> T,
  ): Query<T> = SelectOneQuery(contactId, networkId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getDouble(14),
      cursor.getLong(15)
    )
  }

  /**
   * Entity form of selectOne. Both lambda key parameters carry an underscore so neither shadows
   * the method arguments.
   */
  public fun selectOne(contactId: String, networkId: String): Query<ContactNetworkPresenceEntity> =
      selectOne(contactId, networkId) { contactId_, networkId_, lastNodeId, lastSeenMs, hops,
      recentHops, recentSnr, recentChannelUtilization, outboundPath, outboundPathHashMode,
      inboundPath, inboundPathUpdatedMs, directPacketCount, indirectPacketCount, directRssiEwma,
      neighborConfirmedMs ->
    ContactNetworkPresenceEntity(
      contactId_,
      networkId_,
      lastNodeId,
      lastSeenMs,
      hops,
      recentHops,
      recentSnr,
      recentChannelUtilization,
      outboundPath,
      outboundPathHashMode,
      inboundPath,
      inboundPathUpdatedMs,
      directPacketCount,
      indirectPacketCount,
      directRssiEwma,
      neighborConfirmedMs
    )
  }

  /**
   * For each contact, picks the row or rows whose lastSeenMs equals that contact's maximum, by
   * joining the table to a per-contact MAX subquery. Ties are not broken. If a contact was seen on
   * networks A and B both at 5000 and on C at 4000, both the A and B rows come back, so a caller
   * that wants one row per contact must choose between them. Every contact that has any row
   * contributes at least one.
   */
  public fun <T : Any> selectFreshestPresenceByContact(mapper: (
    contactId: String,
    networkId: String,
    lastNodeId: String?,
    lastSeenMs: Long,
    hops: Long?,
    recentHops: String,
    recentSnr: String,
    recentChannelUtilization: String,
    outboundPath: String,
    outboundPathHashMode: Long,
    inboundPath: String,
    inboundPathUpdatedMs: Long?,
    directPacketCount: Long,
    indirectPacketCount: Long,
    directRssiEwma: Double?,
    neighborConfirmedMs: Long?,
  ) -> T): Query<T> = Query(-235157822, arrayOf("ContactNetworkPresenceEntity"), driver,
      "ContactNetworkPresence.sq", "selectFreshestPresenceByContact", """
  |SELECT p.contactId, p.networkId, p.lastNodeId, p.lastSeenMs, p.hops, p.recentHops, p.recentSnr, p.recentChannelUtilization, p.outboundPath, p.outboundPathHashMode, p.inboundPath, p.inboundPathUpdatedMs, p.directPacketCount, p.indirectPacketCount, p.directRssiEwma, p.neighborConfirmedMs
  |FROM ContactNetworkPresenceEntity p
  |INNER JOIN (
  |    SELECT contactId, MAX(lastSeenMs) AS maxTs
  |    FROM ContactNetworkPresenceEntity
  |    GROUP BY contactId
  |) f ON p.contactId = f.contactId AND p.lastSeenMs = f.maxTs
  """.trimMargin(), mapper = { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getDouble(14),
      cursor.getLong(15)
    )
  })

  /**
   * Entity form of selectFreshestPresenceByContact. A contact can still yield several rows when
   * its timestamps tie.
   */
  public fun selectFreshestPresenceByContact(): Query<ContactNetworkPresenceEntity> =
      selectFreshestPresenceByContact { contactId, networkId, lastNodeId, lastSeenMs, hops,
      recentHops, recentSnr, recentChannelUtilization, outboundPath, outboundPathHashMode,
      inboundPath, inboundPathUpdatedMs, directPacketCount, indirectPacketCount, directRssiEwma,
      neighborConfirmedMs ->
    ContactNetworkPresenceEntity(
      contactId,
      networkId,
      lastNodeId,
      lastSeenMs,
      hops,
      recentHops,
      recentSnr,
      recentChannelUtilization,
      outboundPath,
      outboundPathHashMode,
      inboundPath,
      inboundPathUpdatedMs,
      directPacketCount,
      indirectPacketCount,
      directRssiEwma,
      neighborConfirmedMs
    )
  }

  /**
   * Lists each qualifying contact once, because of DISTINCT, using the three tests explained at
   * SelectDirectContactIdsQuery. Only contactId is read, at cursor index 0.
   */
  public fun selectDirectContactIds(confirmedCutoffMs: Long?): Query<String> =
      SelectDirectContactIdsQuery(confirmedCutoffMs) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the stored recentChannelUtilization text of one pair unchanged; nothing here parses
   * it. A pair with no row gives an empty result.
   */
  public fun selectRecentChannelUtilization(contactId: String, networkId: String): Query<String> =
      SelectRecentChannelUtilizationQuery(contactId, networkId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * COUNT(*) always yields exactly one row, holding 0 when the contact has no rows, so the
   * non-null read of index 0 always finds a value.
   */
  public fun countForContact(contactId: String): Query<Long> = CountForContactQuery(contactId) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same as countForContact, but counts rows on one network. A result of 0 means no contact has a
   * row there.
   */
  public fun countForNetwork(networkId: String): Query<Long> = CountForNetworkQuery(networkId) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes a full row with INSERT OR REPLACE. When the new row collides with a uniqueness
   * constraint, SQLite deletes the old row and inserts the new one, so every column takes the
   * passed value. The counters and the RSSI average are therefore reset unless the caller passes
   * the current values back in. The narrower update methods below change single fields without
   * that effect.
   */
  public fun upsert(
    contactId: String,
    networkId: String,
    lastNodeId: String?,
    lastSeenMs: Long,
    hops: Long?,
    recentHops: String,
    recentSnr: String,
    recentChannelUtilization: String,
    outboundPath: String,
    outboundPathHashMode: Long,
    inboundPath: String,
    inboundPathUpdatedMs: Long?,
    directPacketCount: Long,
    indirectPacketCount: Long,
    directRssiEwma: Double?,
    neighborConfirmedMs: Long?,
  ) {
    // The 16 given to execute is the number of ? placeholders. It must match the bind calls, whose
    // indexes 0 to 15 follow the column list order.
    driver.execute(-658325977, """
        |INSERT OR REPLACE INTO ContactNetworkPresenceEntity (
        |    contactId, networkId, lastNodeId, lastSeenMs, hops, recentHops,
        |    recentSnr, recentChannelUtilization, outboundPath, outboundPathHashMode,
        |    inboundPath, inboundPathUpdatedMs, directPacketCount, indirectPacketCount,
        |    directRssiEwma, neighborConfirmedMs
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          bindString(0, contactId)
          bindString(1, networkId)
          // The nullable arguments, here and at hops, inboundPathUpdatedMs, directRssiEwma and
          // neighborConfirmedMs, are bound as SQL NULL when null.
          bindString(2, lastNodeId)
          bindLong(3, lastSeenMs)
          bindLong(4, hops)
          bindString(5, recentHops)
          bindString(6, recentSnr)
          bindString(7, recentChannelUtilization)
          bindString(8, outboundPath)
          bindLong(9, outboundPathHashMode)
          bindString(10, inboundPath)
          bindLong(11, inboundPathUpdatedMs)
          bindLong(12, directPacketCount)
          bindLong(13, indirectPacketCount)
          bindDouble(14, directRssiEwma)
          bindLong(15, neighborConfirmedMs)
        }
    // Live queries on the table re-run because of this notification. Without it, observers would
    // keep showing the old row.
    notifyQueries(-658325977) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Stores or clears the time a neighbor confirmation was recorded for one pair. Passing null
   * clears it, which takes the pair out of the neighborConfirmedMs test in selectDirectContactIds.
   * A pair with no row is left untouched.
   */
  public fun markNeighborConfirmed(
    timestampMs: Long?,
    contactId: String,
    networkId: String,
  ) {
    // Placeholders are bound in the order they appear in the SQL: the new value first, then the
    // two key columns.
    driver.execute(1674162504, """
    |UPDATE ContactNetworkPresenceEntity
    |SET neighborConfirmedMs = ?
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 3) {
      bindLong(0, timestampMs)
      bindString(1, contactId)
      bindString(2, networkId)
    }
    notifyQueries(1674162504) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Folds one RSSI sample into an exponential moving average that gives the new sample a weight of
   * 0.25. The first sample is stored as it is. Example: with -80.0 stored and -60.0 arriving, the
   * result is -80 + 0.25 × (-60 − -80) = -75.0; another -60 gives -71.25, then -68.4375. Passing
   * null makes both CASE branches evaluate to NULL, so the stored average becomes NULL.
   */
  public fun updateDirectRssi(
    rssi: Double?,
    contactId: String,
    networkId: String,
  ) {
    driver.execute(-1646346111, """
    |UPDATE ContactNetworkPresenceEntity
    |SET directRssiEwma = CASE
    |    WHEN directRssiEwma IS NULL THEN ?
    |    ELSE directRssiEwma + 0.25 * (? - directRssiEwma)
    |END
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 4) {
          // The same rssi is bound twice because the statement uses it in both CASE branches, and
          // each positional placeholder takes its own bind.
          bindDouble(0, rssi)
          bindDouble(1, rssi)
          bindString(2, contactId)
          bindString(3, networkId)
        }
    notifyQueries(-1646346111) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Records a new sighting of a pair. lastSeenMs only moves forward, because SQLite's two-argument
   * MAX keeps the larger value: a stored 1000 with 900 passed stays 1000, while 1200 replaces it.
   * hops, recentHops, recentSnr and lastNodeId are written whether or not the timestamp advanced,
   * so an out-of-order sighting still overwrites them.
   */
  public fun updateLastSeen(
    lastSeenMs: Long?,
    hops: Long?,
    recentHops: String,
    recentSnr: String,
    lastNodeId: String?,
    contactId: String,
    networkId: String,
  ) {
    driver.execute(1979943698, """
    |UPDATE ContactNetworkPresenceEntity
    |SET lastSeenMs = MAX(lastSeenMs, ?), hops = ?, recentHops = ?,
    |    recentSnr = ?, lastNodeId = ?
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 7) {
          bindLong(0, lastSeenMs)
          bindLong(1, hops)
          bindString(2, recentHops)
          bindString(3, recentSnr)
          bindString(4, lastNodeId)
          bindString(5, contactId)
          bindString(6, networkId)
        }
    notifyQueries(1979943698) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Like updateLastSeen, with the same forward-only MAX rule, but changes only the timestamp and
   * the node id. Hop and signal history stay as they were.
   */
  public fun updateLastSeenOnly(
    lastSeenMs: Long?,
    lastNodeId: String?,
    contactId: String,
    networkId: String,
  ) {
    driver.execute(1684620766, """
    |UPDATE ContactNetworkPresenceEntity
    |SET lastSeenMs = MAX(lastSeenMs, ?), lastNodeId = ?
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 4) {
          bindLong(0, lastSeenMs)
          bindString(1, lastNodeId)
          bindString(2, contactId)
          bindString(3, networkId)
        }
    notifyQueries(1684620766) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Replaces the outbound path text and its hash mode in one statement, so the two never come from
   * different writes. Neither value is checked here.
   */
  public fun updateOutboundPath(
    outboundPath: String,
    outboundPathHashMode: Long,
    contactId: String,
    networkId: String,
  ) {
    driver.execute(1588159382, """
    |UPDATE ContactNetworkPresenceEntity
    |SET outboundPath = ?, outboundPathHashMode = ?
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 4) {
          bindString(0, outboundPath)
          bindLong(1, outboundPathHashMode)
          bindString(2, contactId)
          bindString(3, networkId)
        }
    notifyQueries(1588159382) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Sets the inbound path and its update time together. An empty inboundPath with a non-null
   * inboundPathUpdatedMs is one of the conditions that lists the contact in
   * selectDirectContactIds. Writing '' with a timestamp therefore marks the pair that way, while
   * '' with a null timestamp does not.
   */
  public fun updateInboundPath(
    inboundPath: String,
    inboundPathUpdatedMs: Long?,
    contactId: String,
    networkId: String,
  ) {
    driver.execute(1162176189, """
    |UPDATE ContactNetworkPresenceEntity
    |SET inboundPath = ?, inboundPathUpdatedMs = ?
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 4) {
          bindString(0, inboundPath)
          bindLong(1, inboundPathUpdatedMs)
          bindString(2, contactId)
          bindString(3, networkId)
        }
    notifyQueries(1162176189) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * The increment happens inside the statement, so no prior read is needed and the result depends
   * only on the value stored when the update runs.
   */
  public fun incrementDirectCount(contactId: String, networkId: String) {
    driver.execute(1796559535, """
    |UPDATE ContactNetworkPresenceEntity
    |SET directPacketCount = directPacketCount + 1
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 2) {
      bindString(0, contactId)
      bindString(1, networkId)
    }
    notifyQueries(1796559535) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Counterpart of incrementDirectCount for indirectPacketCount. Like it, this does nothing for a
   * pair with no row.
   */
  public fun incrementIndirectCount(contactId: String, networkId: String) {
    driver.execute(-1290326486, """
    |UPDATE ContactNetworkPresenceEntity
    |SET indirectPacketCount = indirectPacketCount + 1
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 2) {
      bindString(0, contactId)
      bindString(1, networkId)
    }
    notifyQueries(-1290326486) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Overwrites the whole text that selectRecentChannelUtilization returns; nothing is appended.
   */
  public fun updateRecentChannelUtilization(
    recentChannelUtilization: String,
    contactId: String,
    networkId: String,
  ) {
    driver.execute(631077307, """
    |UPDATE ContactNetworkPresenceEntity
    |SET recentChannelUtilization = ?
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 3) {
          bindString(0, recentChannelUtilization)
          bindString(1, contactId)
          bindString(2, networkId)
        }
    notifyQueries(631077307) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Removes the contact's rows on every network at once. A contact with no rows deletes nothing,
   * but listeners are still notified.
   */
  public fun deleteForContact(contactId: String) {
    driver.execute(-7716326,
        """DELETE FROM ContactNetworkPresenceEntity WHERE contactId = ?""", 1) {
      bindString(0, contactId)
    }
    notifyQueries(-7716326) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Removes only the one pair and leaves the contact's rows on other networks in place.
   */
  public fun deleteForContactAndNetwork(contactId: String, networkId: String) {
    driver.execute(-780743151, """
    |DELETE FROM ContactNetworkPresenceEntity
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), 2) {
      bindString(0, contactId)
      bindString(1, networkId)
    }
    notifyQueries(-780743151) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Deletes every row whose lastNodeId matches nodeId, including the case where nodeId is null.
   */
  public fun deleteForNode(nodeId: String?) {
    // In SQL, = against NULL never matches, so a null nodeId switches the operator to IS, which
    // does match rows whose lastNodeId is NULL. The SQL text therefore depends on the argument, so
    // no statement identifier is passed and the driver does not reuse one cached statement for
    // both forms.
    driver.execute(null, """DELETE FROM ContactNetworkPresenceEntity WHERE lastNodeId ${ if (nodeId
        == null) "IS" else "=" } ?""", 1) {
      bindString(0, nodeId)
    }
    // The notification still uses a fixed identifier and, like every write, emits the table name.
    notifyQueries(723771976) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Moves every row of oldId to newId. If newId already has a row on the same network, the rename
   * would leave two rows for that pair; deleteOrphansConflictingWith removes exactly those rows
   * beforehand. The argument orders differ: newId comes first here, oldId first there.
   */
  public fun renameContactId(newId: String, oldId: String) {
    driver.execute(928990661,
        """UPDATE ContactNetworkPresenceEntity SET contactId = ? WHERE contactId = ?""", 2) {
      bindString(0, newId)
      bindString(1, oldId)
    }
    notifyQueries(928990661) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Deletes oldId's rows on networks where newId already has a row, leaving oldId's other rows for
   * renameContactId to move. Example: oldId has rows on A and B and newId has one on B. This
   * removes oldId's B row, and after the rename newId holds A (moved from oldId) and its own B.
   * Calling both inside one transaction from TransacterImpl keeps the two steps together.
   */
  public fun deleteOrphansConflictingWith(oldId: String, newId: String) {
    driver.execute(-1840554546, """
    |DELETE FROM ContactNetworkPresenceEntity
    |WHERE contactId = ?
    |  AND networkId IN (
    |    SELECT networkId FROM ContactNetworkPresenceEntity WHERE contactId = ?
    |  )
    """.trimMargin(), 2) {
      bindString(0, oldId)
      bindString(1, newId)
    }
    notifyQueries(-1840554546) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Empties the table. The parameter count is 0, so there is no binder block.
   */
  public fun deleteAll() {
    driver.execute(-318722050, """DELETE FROM ContactNetworkPresenceEntity""", 0)
    notifyQueries(-318722050) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Query behind selectForContact. It keeps its contactId and binds it again on each execute, so
   * every re-run after a notification reads current data for the same contact.
   */
  private inner class SelectForContactQuery<out T : Any>(
    public val contactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name ties this query to every notifyQueries call in this class, since
     * all of them emit that same name.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("ContactNetworkPresenceEntity", listener = listener)
    }

    /**
     * Removal must use the same table name as addListener, or the listener stays registered with
     * the driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactNetworkPresenceEntity", listener = listener)
    }

    /**
     * ORDER BY lastSeenMs DESC is what puts the freshest network first in selectForContact
     * results.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1840300075,
        """
    |SELECT ContactNetworkPresenceEntity.contactId, ContactNetworkPresenceEntity.networkId, ContactNetworkPresenceEntity.lastNodeId, ContactNetworkPresenceEntity.lastSeenMs, ContactNetworkPresenceEntity.hops, ContactNetworkPresenceEntity.recentHops, ContactNetworkPresenceEntity.recentSnr, ContactNetworkPresenceEntity.recentChannelUtilization, ContactNetworkPresenceEntity.outboundPath, ContactNetworkPresenceEntity.outboundPathHashMode, ContactNetworkPresenceEntity.inboundPath, ContactNetworkPresenceEntity.inboundPathUpdatedMs, ContactNetworkPresenceEntity.directPacketCount, ContactNetworkPresenceEntity.indirectPacketCount, ContactNetworkPresenceEntity.directRssiEwma, ContactNetworkPresenceEntity.neighborConfirmedMs FROM ContactNetworkPresenceEntity WHERE contactId = ?
    |ORDER BY lastSeenMs DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, contactId)
    }

    /**
     * The label joins the source file and query names and serves only as a description.
     */
    override fun toString(): String = "ContactNetworkPresence.sq:selectForContact"
  }

  /**
   * Same structure as SelectForContactQuery, but filters on networkId. Like every query class
   * here, it is invalidated by any write to the table.
   */
  private inner class SelectForNetworkQuery<out T : Any>(
    public val networkId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1562708423,
        """
    |SELECT ContactNetworkPresenceEntity.contactId, ContactNetworkPresenceEntity.networkId, ContactNetworkPresenceEntity.lastNodeId, ContactNetworkPresenceEntity.lastSeenMs, ContactNetworkPresenceEntity.hops, ContactNetworkPresenceEntity.recentHops, ContactNetworkPresenceEntity.recentSnr, ContactNetworkPresenceEntity.recentChannelUtilization, ContactNetworkPresenceEntity.outboundPath, ContactNetworkPresenceEntity.outboundPathHashMode, ContactNetworkPresenceEntity.inboundPath, ContactNetworkPresenceEntity.inboundPathUpdatedMs, ContactNetworkPresenceEntity.directPacketCount, ContactNetworkPresenceEntity.indirectPacketCount, ContactNetworkPresenceEntity.directRssiEwma, ContactNetworkPresenceEntity.neighborConfirmedMs FROM ContactNetworkPresenceEntity WHERE networkId = ?
    |ORDER BY lastSeenMs DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, networkId)
    }

    override fun toString(): String = "ContactNetworkPresence.sq:selectForNetwork"
  }

  /**
   * Binds both key columns: placeholder 0 is contactId and placeholder 1 is networkId, following
   * the WHERE clause.
   */
  private inner class SelectOneQuery<out T : Any>(
    public val contactId: String,
    public val networkId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1675974702, """
    |SELECT ContactNetworkPresenceEntity.contactId, ContactNetworkPresenceEntity.networkId, ContactNetworkPresenceEntity.lastNodeId, ContactNetworkPresenceEntity.lastSeenMs, ContactNetworkPresenceEntity.hops, ContactNetworkPresenceEntity.recentHops, ContactNetworkPresenceEntity.recentSnr, ContactNetworkPresenceEntity.recentChannelUtilization, ContactNetworkPresenceEntity.outboundPath, ContactNetworkPresenceEntity.outboundPathHashMode, ContactNetworkPresenceEntity.inboundPath, ContactNetworkPresenceEntity.inboundPathUpdatedMs, ContactNetworkPresenceEntity.directPacketCount, ContactNetworkPresenceEntity.indirectPacketCount, ContactNetworkPresenceEntity.directRssiEwma, ContactNetworkPresenceEntity.neighborConfirmedMs FROM ContactNetworkPresenceEntity
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindString(1, networkId)
    }

    override fun toString(): String = "ContactNetworkPresence.sq:selectOne"
  }

  /**
   * Query behind selectDirectContactIds. It holds a nullable cutoff that is bound again on every
   * run.
   */
  private inner class SelectDirectContactIdsQuery<out T : Any>(
    public val confirmedCutoffMs: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactNetworkPresenceEntity", listener = listener)
    }

    /**
     * A contact qualifies if any of its rows has hops = 0, or has an empty inbound path with a set
     * update time, or has neighborConfirmedMs at or after the cutoff. A row with NULL hops fails
     * the first test. With a cutoff of 10000, a row confirmed at 12000 qualifies and one at 9000
     * does not. A null cutoff makes neighborConfirmedMs >= NULL evaluate to NULL, so that test
     * never passes and only the first two apply.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1686054229, """
    |SELECT DISTINCT contactId FROM ContactNetworkPresenceEntity
    |WHERE hops = 0
    |   OR (inboundPathUpdatedMs IS NOT NULL AND inboundPath = '')
    |   OR neighborConfirmedMs >= ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, confirmedCutoffMs)
    }

    override fun toString(): String = "ContactNetworkPresence.sq:selectDirectContactIds"
  }

  private inner class SelectRecentChannelUtilizationQuery<out T : Any>(
    public val contactId: String,
    public val networkId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactNetworkPresenceEntity", listener = listener)
    }

    /**
     * Reads a single column for one pair. It returns no row rather than a default when the pair is
     * absent.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1762118894, """
    |SELECT recentChannelUtilization FROM ContactNetworkPresenceEntity
    |WHERE contactId = ? AND networkId = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindString(1, networkId)
    }

    override fun toString(): String = "ContactNetworkPresence.sq:selectRecentChannelUtilization"
  }

  /**
   * Backs countForContact and re-runs after any write to the table, like the other query classes.
   */
  private inner class CountForContactQuery<out T : Any>(
    public val contactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-166345842, """
    |SELECT COUNT(*) FROM ContactNetworkPresenceEntity WHERE contactId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, contactId)
    }

    override fun toString(): String = "ContactNetworkPresence.sq:countForContact"
  }

  /**
   * Backs countForNetwork, with the same listener wiring as CountForContactQuery.
   */
  private inner class CountForNetworkQuery<out T : Any>(
    public val networkId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactNetworkPresenceEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(725612956, """
    |SELECT COUNT(*) FROM ContactNetworkPresenceEntity WHERE networkId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, networkId)
    }

    override fun toString(): String = "ContactNetworkPresence.sq:countForNetwork"
  }
}
