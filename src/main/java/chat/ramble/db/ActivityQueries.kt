/*
 * Stores and reads activity rows in the ActivityEntity table through an SqlDriver: typed selects
 * that return observable Query objects, plus inserts, updates, trims and deletes. Each public
 * select comes in two forms. The generic form takes a mapper that receives the columns in
 * select-list order. The convenience form builds an ActivityEntity or a small result type from
 * those same values. Both forms create a private inner Query subclass that holds the bound
 * arguments and runs its SQL only when executed. Every write then calls notifyQueries with the
 * table name, and every Query listens on the tables it reads, so observers re-run after writes.
 * Nullable filter values switch the SQL between IS and =, so a null argument matches NULL columns
 * instead of nothing.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies transactions, notifyQueries and createArguments. The driver given here
 * runs every statement, including those issued by the inner Query classes below.
 */
public class ActivityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns 0 to 18 by position, so this order must stay in step with the SELECT list in
   * SelectForNodeQuery. The !! columns (id, nodeId, packetType, timestampMs, isOutgoing,
   * isDirectedToUser) are read as non-null, so a NULL in any of them throws here while mapping.
   * The flag columns arrive as Long rather than Boolean, and the queries below compare them
   * against 0.
   */
  public fun <T : Any> selectForNode(nodeId: String, mapper: (
    id: String,
    nodeId: String,
    channelId: String?,
    fromContactId: String?,
    packetType: String,
    timestampMs: Long,
    routeData: String?,
    routeBackData: String?,
    hopStart: Long?,
    hopLimit: Long?,
    rxSnr: Double?,
    targetSnr: Double?,
    roundTripMs: Long?,
    relayNodeId: String?,
    payloadJson: String?,
    relaysJson: String?,
    isOutgoing: Long,
    isDirectedToUser: Long,
    routeBackPathsJson: String?,
  ) -> T): Query<T> = SelectForNodeQuery(nodeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)
    )
  }

  /**
   * Same query as the generic overload, with each column copied into an ActivityEntity in
   * unchanged order. The lambda parameter is named nodeId_ so it does not shadow the method
   * argument.
   */
  public fun selectForNode(nodeId: String): Query<ActivityEntity> = selectForNode(nodeId) {
      id, nodeId_, channelId, fromContactId, packetType, timestampMs, routeData, routeBackData,
      hopStart, hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson,
      isOutgoing, isDirectedToUser, routeBackPathsJson ->
    ActivityEntity(
      id,
      nodeId_,
      channelId,
      fromContactId,
      packetType,
      timestampMs,
      routeData,
      routeBackData,
      hopStart,
      hopLimit,
      rxSnr,
      targetSnr,
      roundTripMs,
      relayNodeId,
      payloadJson,
      relaysJson,
      isOutgoing,
      isDirectedToUser,
      routeBackPathsJson
    )
  }

  /**
   * includeNodeScoped is bound as a number and compared with 1 in SQL. Only a value of exactly 1
   * adds node-scoped rows; any other value leaves only the channel rows. The column-to-mapper
   * order is identical to selectForNode.
   */
  public fun <T : Any> selectForChannel(
    channelId: String?,
    includeNodeScoped: Long,
    nodeId: String,
    mapper: (
      id: String,
      nodeId: String,
      channelId: String?,
      fromContactId: String?,
      packetType: String,
      timestampMs: Long,
      routeData: String?,
      routeBackData: String?,
      hopStart: Long?,
      hopLimit: Long?,
      rxSnr: Double?,
      targetSnr: Double?,
      roundTripMs: Long?,
      relayNodeId: String?,
      payloadJson: String?,
      relaysJson: String?,
      isOutgoing: Long,
      isDirectedToUser: Long,
      routeBackPathsJson: String?,
    ) -> T,
  ): Query<T> = SelectForChannelQuery(channelId, includeNodeScoped, nodeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)
    )
  }

  /**
   * For example, channelId "c1", includeNodeScoped 1 and nodeId "n" return rows in channel c1 plus
   * rows of node n that have no channel. At most 500 rows come back in total.
   */
  public fun selectForChannel(
    channelId: String?,
    includeNodeScoped: Long,
    nodeId: String,
  ): Query<ActivityEntity> = selectForChannel(channelId, includeNodeScoped, nodeId) { id, nodeId_,
      channelId_, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart,
      hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing,
      isDirectedToUser, routeBackPathsJson ->
    ActivityEntity(
      id,
      nodeId_,
      channelId_,
      fromContactId,
      packetType,
      timestampMs,
      routeData,
      routeBackData,
      hopStart,
      hopLimit,
      rxSnr,
      targetSnr,
      roundTripMs,
      relayNodeId,
      payloadJson,
      relaysJson,
      isOutgoing,
      isDirectedToUser,
      routeBackPathsJson
    )
  }

  /**
   * Matches rows whose id equals the argument exactly, and an unknown id gives an empty result.
   * Nothing in this query limits the result to one row, so any single-row expectation rests on the
   * table's keys.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    nodeId: String,
    channelId: String?,
    fromContactId: String?,
    packetType: String,
    timestampMs: Long,
    routeData: String?,
    routeBackData: String?,
    hopStart: Long?,
    hopLimit: Long?,
    rxSnr: Double?,
    targetSnr: Double?,
    roundTripMs: Long?,
    relayNodeId: String?,
    payloadJson: String?,
    relaysJson: String?,
    isOutgoing: Long,
    isDirectedToUser: Long,
    routeBackPathsJson: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)
    )
  }

  public fun selectById(id: String): Query<ActivityEntity> = selectById(id) { id_, nodeId,
      channelId, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart,
      hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing,
      isDirectedToUser, routeBackPathsJson ->
    ActivityEntity(
      id_,
      nodeId,
      channelId,
      fromContactId,
      packetType,
      timestampMs,
      routeData,
      routeBackData,
      hopStart,
      hopLimit,
      rxSnr,
      targetSnr,
      roundTripMs,
      relayNodeId,
      payloadJson,
      relaysJson,
      isOutgoing,
      isDirectedToUser,
      routeBackPathsJson
    )
  }

  /**
   * Counts incoming rows per time bucket for one network since sinceMs, passing each bucket number
   * and its count to the mapper. A bucket number times bucketMs gives that bucket's start time in
   * ms.
   */
  public fun <T : Any> packetCountBuckets(
    bucketMs: Long,
    networkId: String?,
    sinceMs: Long,
    mapper: (bucket: Long, cnt: Long) -> T,
  ): Query<T> = PacketCountBucketsQuery(bucketMs, networkId, sinceMs) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * bucketMs must be non-zero. SQLite returns NULL when dividing by zero, and the non-null read of
   * column 0 would then throw.
   */
  public fun packetCountBuckets(
    bucketMs: Long,
    networkId: String?,
    sinceMs: Long,
  ): Query<PacketCountBuckets> = packetCountBuckets(bucketMs, networkId, sinceMs) { bucket, cnt ->
    PacketCountBuckets(
      bucket,
      cnt
    )
  }

  /**
   * The aggregate always yields exactly one row. When no row matches, MAX gives NULL, which is why
   * lastMs is nullable and is read without !!.
   */
  public fun <T : Any> lastPacketForNetwork(networkId: String?,
      mapper: (lastMs: Long?) -> T): Query<T> = LastPacketForNetworkQuery(networkId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * A null lastMs in the result means the network has no incoming activity rows, or no node rows
   * link to it.
   */
  public fun lastPacketForNetwork(networkId: String?): Query<LastPacketForNetwork> =
      lastPacketForNetwork(networkId) { lastMs ->
    LastPacketForNetwork(
      lastMs
    )
  }

  /**
   * Returns the newest rows of every packet type from one contact, newest first, capped at limit.
   * A null fromContactId selects rows that have no contact.
   */
  public fun <T : Any> selectRecentForContact(
    fromContactId: String?,
    limit: Long,
    mapper: (
      id: String,
      nodeId: String,
      channelId: String?,
      fromContactId: String?,
      packetType: String,
      timestampMs: Long,
      routeData: String?,
      routeBackData: String?,
      hopStart: Long?,
      hopLimit: Long?,
      rxSnr: Double?,
      targetSnr: Double?,
      roundTripMs: Long?,
      relayNodeId: String?,
      payloadJson: String?,
      relaysJson: String?,
      isOutgoing: Long,
      isDirectedToUser: Long,
      routeBackPathsJson: String?,
    ) -> T,
  ): Query<T> = SelectRecentForContactQuery(fromContactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)
    )
  }

  /**
   * Convenience form of selectRecentForContact. The lambda parameter fromContactId_ avoids
   * shadowing the method argument, and values pass straight into ActivityEntity.
   */
  public fun selectRecentForContact(fromContactId: String?, limit: Long): Query<ActivityEntity> =
      selectRecentForContact(fromContactId, limit) { id, nodeId, channelId, fromContactId_,
      packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr,
      roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser,
      routeBackPathsJson ->
    ActivityEntity(
      id,
      nodeId,
      channelId,
      fromContactId_,
      packetType,
      timestampMs,
      routeData,
      routeBackData,
      hopStart,
      hopLimit,
      rxSnr,
      targetSnr,
      roundTripMs,
      relayNodeId,
      payloadJson,
      relaysJson,
      isOutgoing,
      isDirectedToUser,
      routeBackPathsJson
    )
  }

  /**
   * Like selectRecentForContact, but only rows whose packetType is exactly 'TRACEROUTE' are
   * returned. The comparison is case-sensitive text equality.
   */
  public fun <T : Any> selectRecentTraceroutesForContact(
    fromContactId: String?,
    limit: Long,
    mapper: (
      id: String,
      nodeId: String,
      channelId: String?,
      fromContactId: String?,
      packetType: String,
      timestampMs: Long,
      routeData: String?,
      routeBackData: String?,
      hopStart: Long?,
      hopLimit: Long?,
      rxSnr: Double?,
      targetSnr: Double?,
      roundTripMs: Long?,
      relayNodeId: String?,
      payloadJson: String?,
      relaysJson: String?,
      isOutgoing: Long,
      isDirectedToUser: Long,
      routeBackPathsJson: String?,
    ) -> T,
  ): Query<T> = SelectRecentTraceroutesForContactQuery(fromContactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)
    )
  }

  /**
   * Produces ActivityEntity rows for the contact's newest traceroutes, with at most limit of them,
   * newest first.
   */
  public
      fun selectRecentTraceroutesForContact(fromContactId: String?, limit: Long): Query<ActivityEntity>
      = selectRecentTraceroutesForContact(fromContactId, limit) { id, nodeId, channelId,
      fromContactId_, packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr,
      targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser,
      routeBackPathsJson ->
    ActivityEntity(
      id,
      nodeId,
      channelId,
      fromContactId_,
      packetType,
      timestampMs,
      routeData,
      routeBackData,
      hopStart,
      hopLimit,
      rxSnr,
      targetSnr,
      roundTripMs,
      relayNodeId,
      payloadJson,
      relaysJson,
      isOutgoing,
      isDirectedToUser,
      routeBackPathsJson
    )
  }

  /**
   * Finds traceroutes across every node whose NodeEntity.networkId matches. It goes through the
   * join, so activity rows whose nodeId has no NodeEntity row are never returned.
   */
  public fun <T : Any> selectRecentTraceroutesForNetwork(
    networkId: String?,
    limit: Long,
    mapper: (
      id: String,
      nodeId: String,
      channelId: String?,
      fromContactId: String?,
      packetType: String,
      timestampMs: Long,
      routeData: String?,
      routeBackData: String?,
      hopStart: Long?,
      hopLimit: Long?,
      rxSnr: Double?,
      targetSnr: Double?,
      roundTripMs: Long?,
      relayNodeId: String?,
      payloadJson: String?,
      relaysJson: String?,
      isOutgoing: Long,
      isDirectedToUser: Long,
      routeBackPathsJson: String?,
    ) -> T,
  ): Query<T> = SelectRecentTraceroutesForNetworkQuery(networkId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)
    )
  }

  /**
   * Convenience form of selectRecentTraceroutesForNetwork. Results are ordered newest first.
   */
  public
      fun selectRecentTraceroutesForNetwork(networkId: String?, limit: Long): Query<ActivityEntity> =
      selectRecentTraceroutesForNetwork(networkId, limit) { id, nodeId, channelId, fromContactId,
      packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr,
      roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser,
      routeBackPathsJson ->
    ActivityEntity(
      id,
      nodeId,
      channelId,
      fromContactId,
      packetType,
      timestampMs,
      routeData,
      routeBackData,
      hopStart,
      hopLimit,
      rxSnr,
      targetSnr,
      roundTripMs,
      relayNodeId,
      payloadJson,
      relaysJson,
      isOutgoing,
      isDirectedToUser,
      routeBackPathsJson
    )
  }

  /**
   * Returns only id and payloadJson for TELEMETRY rows from one contact. It has no ORDER BY and no
   * LIMIT, so every matching row is returned in whatever order SQLite produces. Callers that need
   * time order must sort the rows themselves.
   */
  public fun <T : Any> selectTelemetryPayloadsForContact(contactId: String?,
      mapper: (id: String, payloadJson: String?) -> T): Query<T> =
      SelectTelemetryPayloadsForContactQuery(contactId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  /**
   * Wraps each id and payload pair in SelectTelemetryPayloadsForContact.
   */
  public fun selectTelemetryPayloadsForContact(contactId: String?):
      Query<SelectTelemetryPayloadsForContact> = selectTelemetryPayloadsForContact(contactId) { id,
      payloadJson ->
    SelectTelemetryPayloadsForContact(
      id,
      payloadJson
    )
  }

  /**
   * Writes one full row. isOutgoing and isDirectedToUser are stored as Long, and the queries above
   * treat 0 as false. A nullable Kotlin argument is stored as SQL NULL.
   */
  public fun insert(
    id: String,
    nodeId: String,
    channelId: String?,
    fromContactId: String?,
    packetType: String,
    timestampMs: Long,
    routeData: String?,
    routeBackData: String?,
    hopStart: Long?,
    hopLimit: Long?,
    rxSnr: Double?,
    targetSnr: Double?,
    roundTripMs: Long?,
    relayNodeId: String?,
    payloadJson: String?,
    relaysJson: String?,
    isOutgoing: Long,
    isDirectedToUser: Long,
    routeBackPathsJson: String?,
  ) {
    // INSERT OR IGNORE makes SQLite drop the row without an error when it breaks a uniqueness or
    // other constraint. Callers therefore cannot tell from this method whether the row was stored.
    // The same identifier is passed to notifyQueries below.
    driver.execute(-125316105,
        """
    |INSERT OR IGNORE INTO ActivityEntity (id, nodeId, channelId, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser, routeBackPathsJson)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 19) {
          // Bind positions are zero-based and must follow the column list in the INSERT exactly.
          // Swapping two lines of the same type would store values in the wrong columns without
          // any error.
          bindString(0, id)
          bindString(1, nodeId)
          bindString(2, channelId)
          bindString(3, fromContactId)
          bindString(4, packetType)
          bindLong(5, timestampMs)
          bindString(6, routeData)
          bindString(7, routeBackData)
          bindLong(8, hopStart)
          bindLong(9, hopLimit)
          bindDouble(10, rxSnr)
          bindDouble(11, targetSnr)
          bindLong(12, roundTripMs)
          bindString(13, relayNodeId)
          bindString(14, payloadJson)
          bindString(15, relaysJson)
          bindLong(16, isOutgoing)
          bindLong(17, isDirectedToUser)
          bindString(18, routeBackPathsJson)
        }
    // Listeners are notified even when the insert was ignored, so observers may re-run and see
    // unchanged data.
    notifyQueries(-125316105) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Sets only roundTripMs, and passing null clears it. An id that matches no row changes nothing,
   * but observers are still notified.
   */
  public fun updateRoundTrip(roundTripMs: Long?, id: String) {
    driver.execute(480465036,
        """UPDATE ActivityEntity SET roundTripMs = ? WHERE id = ?""", 2) {
          bindLong(0, roundTripMs)
          bindString(1, id)
        }
    notifyQueries(480465036) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Replaces the whole relaysJson text of one row. Any merging with existing relays has to happen
   * before this call.
   */
  public fun updateRelays(relaysJson: String?, id: String) {
    driver.execute(821208297, """UPDATE ActivityEntity SET relaysJson = ? WHERE id = ?""", 2) {
          bindString(0, relaysJson)
          bindString(1, id)
        }
    notifyQueries(821208297) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Overwrites routeBackPathsJson for the row with this id. A null value stores NULL.
   */
  public fun updateRouteBackPaths(routeBackPathsJson: String?, id: String) {
    driver.execute(-1587637787,
        """UPDATE ActivityEntity SET routeBackPathsJson = ? WHERE id = ?""", 2) {
          bindString(0, routeBackPathsJson)
          bindString(1, id)
        }
    notifyQueries(-1587637787) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Writes all five trace columns together, so a null argument clears that column rather than
   * keeping its old value. Callers that want to keep existing data must pass it back in.
   */
  public fun updateTraceData(
    routeData: String?,
    routeBackData: String?,
    rxSnr: Double?,
    targetSnr: Double?,
    roundTripMs: Long?,
    id: String,
  ) {
    // The SET order here is the same order as the bind calls below, with id bound last at position
    // 5.
    driver.execute(1209292872,
        """
    |UPDATE ActivityEntity
    |SET routeData = ?,
    |    routeBackData = ?,
    |    rxSnr = ?,
    |    targetSnr = ?,
    |    roundTripMs = ?
    |WHERE id = ?
    """.trimMargin(), 6) {
          bindString(0, routeData)
          bindString(1, routeBackData)
          bindDouble(2, rxSnr)
          bindDouble(3, targetSnr)
          bindLong(4, roundTripMs)
          bindString(5, id)
        }
    notifyQueries(1209292872) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Keeps only the newest 500 non-TRACEROUTE rows of a node and deletes the rest. Traceroutes are
   * left for trimTraceroutesForNode. For example, with 520 such rows the 20 oldest by timestampMs
   * are removed. Rows tied on the boundary timestamp may survive or go in any order.
   */
  public fun trimForNode(nodeId: String) {
    driver.execute(-1987526293,
        """
    |DELETE FROM ActivityEntity
    |WHERE nodeId = ? AND packetType != 'TRACEROUTE' AND id NOT IN (
    |    SELECT id FROM ActivityEntity WHERE nodeId = ? AND packetType != 'TRACEROUTE'
    |    ORDER BY timestampMs DESC LIMIT 500
    |)
    """.trimMargin(), 2) {
          // nodeId is bound twice because it appears in both the outer DELETE and the subquery.
          bindString(0, nodeId)
          bindString(1, nodeId)
        }
    notifyQueries(-1987526293) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Deletes a node's TRACEROUTE rows that are older than cutoffMs, or that fall outside the newest
   * 500. For example, 600 traceroutes all newer than the cutoff lose their 100 oldest. With 10
   * traceroutes, 3 of them older than cutoffMs, those 3 are deleted.
   */
  public fun trimTraceroutesForNode(nodeId: String, cutoffMs: Long) {
    driver.execute(-1814346852,
        """
    |DELETE FROM ActivityEntity
    |WHERE nodeId = ? AND packetType = 'TRACEROUTE' AND (
    |    timestampMs < ? OR id NOT IN (
    |        SELECT id FROM ActivityEntity WHERE nodeId = ? AND packetType = 'TRACEROUTE'
    |        ORDER BY timestampMs DESC LIMIT 500
    |    )
    |)
    """.trimMargin(), 3) {
          // Binds in the order of the ? marks: the node for the outer filter, then the cutoff,
          // then the node again for the subquery.
          bindString(0, nodeId)
          bindLong(1, cutoffMs)
          bindString(2, nodeId)
        }
    notifyQueries(-1814346852) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Removes every row of the node regardless of packet type.
   */
  public fun deleteByNode(nodeId: String) {
    driver.execute(560929602, """DELETE FROM ActivityEntity WHERE nodeId = ?""", 1) {
          bindString(0, nodeId)
        }
    notifyQueries(560929602) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * The SQL text changes with whether contactId is null, so the statement is run with a null
   * identifier instead of a fixed cached one. Only rows whose packetType matches exactly are
   * deleted.
   */
  public fun deleteByContactAndType(contactId: String?, packetType: String) {
    driver.execute(null,
        """DELETE FROM ActivityEntity WHERE fromContactId ${ if (contactId == null) "IS" else "=" } ? AND packetType = ?""",
        2) {
          bindString(0, contactId)
          bindString(1, packetType)
        }
    notifyQueries(1584735921) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Deletes every row whose id is in the collection. The SQL text depends on the collection's
   * size, which is why the identifier passed to execute is null.
   */
  public fun deleteByIds(id: Collection<String>) {
    // createArguments builds a parenthesised placeholder list with one ? per id; for three ids it
    // produces "(?, ?, ?)".
    val idIndexes = createArguments(count = id.size)
    driver.execute(null, "DELETE FROM ActivityEntity WHERE id IN $idIndexes", id.size) {
      // Binds each id at its iteration index, matching the placeholder order from createArguments.
      id.forEachIndexed { index, id_ ->
          bindString(index, id_)
      }
    }
    notifyQueries(-1090289288) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Moves every row from oldId to newId. A null oldId selects rows with no contact through IS, and
   * a null newId detaches the matched rows from any contact.
   */
  public fun renameFromContactId(newId: String?, oldId: String?) {
    driver.execute(null,
        """UPDATE ActivityEntity SET fromContactId = ? WHERE fromContactId ${ if (oldId == null) "IS" else "=" } ?""",
        2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(-431014475) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Empties the whole table, then notifies every ActivityEntity listener.
   */
  public fun deleteAll() {
    driver.execute(-939682312, """DELETE FROM ActivityEntity""", 0)
    notifyQueries(-939682312) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Holds nodeId for later execution. The result re-runs whenever a write notifies ActivityEntity.
   */
  private inner class SelectForNodeQuery<out T : Any>(
    public val nodeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name is what lets notifyQueries("ActivityEntity") from the write
     * methods reach this query's listeners.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", listener = listener)
    }

    /**
     * Picks the 500 newest rows by timestampMs, then returns them ordered by timestampMs
     * ascending. For a node with more than 500 rows, this returns the 500 latest in time order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(138206929,
        """SELECT * FROM (SELECT id, nodeId, channelId, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser, routeBackPathsJson
    |FROM ActivityEntity WHERE nodeId = ? ORDER BY timestampMs DESC LIMIT 500) ORDER BY timestampMs ASC""".trimMargin(),
        mapper, 1) {
      bindString(0, nodeId)
    }

    override fun toString(): String = "Activity.sq:selectForNode"
  }

  /**
   * Carries the three filter values. channelId may be null, and the SQL form is chosen from it at
   * execution time.
   */
  private inner class SelectForChannelQuery<out T : Any>(
    public val channelId: String?,
    public val includeNodeScoped: Long,
    public val nodeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", listener = listener)
    }

    /**
     * The first arm selects rows in the channel. The second arm adds rows of the given node that
     * have no channel, but only when the second bound value equals 1. ORDER BY and LIMIT apply to
     * the combined result of both arms.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT id, nodeId, channelId, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser, routeBackPathsJson
    |FROM ActivityEntity WHERE channelId ${ if (channelId == null) "IS" else "=" } ?
    |UNION ALL
    |SELECT id, nodeId, channelId, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser, routeBackPathsJson
    |FROM ActivityEntity
    |WHERE channelId IS NULL
    |  AND ? = 1
    |  AND nodeId = ?
    |-- DESC so the LIMIT keeps the NEWEST rows when the two arms exceed it
    |-- (ASC silently dropped the most recent packets). The consumer re-sorts
    |-- the merged chat stream by timestamp, so row order here is free.
    |ORDER BY timestampMs DESC LIMIT 500
    """.trimMargin(), mapper, 3) {
      // These positions follow the three ? marks in the SQL: channel, then the include flag, then
      // the node.
      bindString(0, channelId)
      bindLong(1, includeNodeScoped)
      bindString(2, nodeId)
    }

    override fun toString(): String = "Activity.sq:selectForChannel"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1809082668,
        """SELECT id, nodeId, channelId, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser, routeBackPathsJson
    |FROM ActivityEntity WHERE id = ?""".trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Activity.sq:selectById"
  }

  /**
   * Both tables appear in the query, so listeners sit on both. A change to a node's networkId
   * alters which rows count.
   */
  private inner class PacketCountBucketsQuery<out T : Any>(
    public val bucketMs: Long,
    public val networkId: String?,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", "NodeEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", "NodeEntity", listener = listener)
    }

    /**
     * The division stays integer because both operands are integers. With bucketMs 60000, a
     * timestamp of 125000 lands in bucket 2, and 119999 lands in bucket 1. Only rows with
     * isOutgoing = 0 at or after sinceMs are counted, and buckets come back in ascending order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT (a.timestampMs / ?) AS bucket, COUNT(*) AS cnt
    |FROM ActivityEntity a JOIN NodeEntity n ON n.id = a.nodeId
    |WHERE n.networkId ${ if (networkId == null) "IS" else "=" } ? AND a.isOutgoing = 0 AND a.timestampMs >= ?
    |GROUP BY bucket ORDER BY bucket
    """.trimMargin(), mapper, 3) {
      bindLong(0, bucketMs)
      bindString(1, networkId)
      bindLong(2, sinceMs)
    }

    override fun toString(): String = "Activity.sq:packetCountBuckets"
  }

  /**
   * Listens on ActivityEntity and NodeEntity because the result depends on the join between them.
   */
  private inner class LastPacketForNetworkQuery<out T : Any>(
    public val networkId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", "NodeEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", "NodeEntity", listener = listener)
    }

    /**
     * Only incoming rows, with isOutgoing = 0, are considered. Activity rows whose nodeId matches
     * no NodeEntity are left out by the inner join.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT MAX(a.timestampMs) AS lastMs
    |FROM ActivityEntity a JOIN NodeEntity n ON n.id = a.nodeId
    |WHERE n.networkId ${ if (networkId == null) "IS" else "=" } ? AND a.isOutgoing = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, networkId)
    }

    override fun toString(): String = "Activity.sq:lastPacketForNetwork"
  }

  /**
   * Stores the contact filter and row limit until the query runs.
   */
  private inner class SelectRecentForContactQuery<out T : Any>(
    public val fromContactId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", listener = listener)
    }

    /**
     * Rows come back newest first, with limit applied after ordering. SQLite treats a negative
     * LIMIT as no limit at all.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT id, nodeId, channelId, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser, routeBackPathsJson
    |FROM ActivityEntity WHERE fromContactId ${ if (fromContactId == null) "IS" else "=" } ? ORDER BY timestampMs DESC LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, fromContactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Activity.sq:selectRecentForContact"
  }

  /**
   * Holds the contact filter and limit for the traceroute-only query, which re-runs on
   * ActivityEntity writes.
   */
  private inner class SelectRecentTraceroutesForContactQuery<out T : Any>(
    public val fromContactId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", listener = listener)
    }

    /**
     * The 'TRACEROUTE' literal must match the stored packetType text exactly, including case.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT id, nodeId, channelId, fromContactId, packetType, timestampMs, routeData, routeBackData, hopStart, hopLimit, rxSnr, targetSnr, roundTripMs, relayNodeId, payloadJson, relaysJson, isOutgoing, isDirectedToUser, routeBackPathsJson
    |FROM ActivityEntity WHERE fromContactId ${ if (fromContactId == null) "IS" else "=" } ? AND packetType = 'TRACEROUTE'
    |ORDER BY timestampMs DESC LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, fromContactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Activity.sq:selectRecentTraceroutesForContact"
  }

  /**
   * Listens on both tables, since a node moving between networks changes which traceroutes match.
   */
  private inner class SelectRecentTraceroutesForNetworkQuery<out T : Any>(
    public val networkId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", "NodeEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", "NodeEntity", listener = listener)
    }

    /**
     * Columns are qualified with the a alias so the select list keeps the same 19-column order as
     * the other entity queries. This lets the shared mapper positions work here too.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT a.id, a.nodeId, a.channelId, a.fromContactId, a.packetType, a.timestampMs, a.routeData, a.routeBackData, a.hopStart, a.hopLimit, a.rxSnr, a.targetSnr, a.roundTripMs, a.relayNodeId, a.payloadJson, a.relaysJson, a.isOutgoing, a.isDirectedToUser, a.routeBackPathsJson
    |FROM ActivityEntity a JOIN NodeEntity n ON n.id = a.nodeId
    |WHERE n.networkId ${ if (networkId == null) "IS" else "=" } ? AND a.packetType = 'TRACEROUTE'
    |ORDER BY a.timestampMs DESC LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, networkId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Activity.sq:selectRecentTraceroutesForNetwork"
  }

  /**
   * Stores the nullable contactId that decides between IS and = when the query runs.
   */
  private inner class SelectTelemetryPayloadsForContactQuery<out T : Any>(
    public val contactId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ActivityEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ActivityEntity", listener = listener)
    }

    /**
     * Only two columns are selected, so the mapper in selectTelemetryPayloadsForContact reads
     * positions 0 and 1. payloadJson may be null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT id, payloadJson FROM ActivityEntity
    |WHERE fromContactId ${ if (contactId == null) "IS" else "=" } ? AND packetType = 'TELEMETRY'
    """.trimMargin(), mapper, 1) {
      bindString(0, contactId)
    }

    override fun toString(): String = "Activity.sq:selectTelemetryPayloadsForContact"
  }
}
