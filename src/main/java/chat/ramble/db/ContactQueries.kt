/*
 * Reads and writes ContactEntity rows through one SqlDriver. Reads return SQLDelight Query
 * objects. Each Query maps cursor columns by position into a caller's lambda or a row type, and
 * registers listeners on the tables it reads so observers re-run when those tables change. Writes
 * run one statement through the driver and then call notifyQueries with the tables the change may
 * touch, which is what wakes those listeners. Reads with no arguments build a Query inline, while
 * reads with bound arguments use private inner Query subclasses that keep the arguments and bind
 * them on every run.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction handling from TransacterImpl. The driver given here runs every statement
 * and holds every listener registration, so all methods share its connection and its listener
 * registry.
 */
public class ContactQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The getter indices follow the SELECT list exactly, so adding, dropping or reordering a column
   * means changing the SQL, every index and the mapper signature together. Columns read with !!
   * must be non-null in every row, or mapping throws a NullPointerException. Rows come back newest
   * first by lastSeenMs, and the Query listens on ContactEntity only.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    publicKey: ByteArray?,
    hexUserId: String,
    shortName: String?,
    longName: String?,
    hardwareModel: String?,
    role: String,
    protocol: String,
    isMessagable: Long,
    positionLat: Double?,
    positionLon: Double?,
    positionUpdatedMs: Long?,
    isFavorite: Long,
    isBlocked: Long,
    firstSeenMs: Long,
    lastSeenMs: Long,
    lastDmNetworkId: String?,
    lastDmNodeId: String?,
    signsPackets: Long,
    statusMessage: String?,
    statusMessageUpdatedMs: Long?,
    shortNameHint: String?,
    aprsSymbol: String?,
    aprsComment: String?,
    aprsPhg: String?,
    isMuted: Long,
  ) -> T): Query<T> = Query(398603384, arrayOf("ContactEntity"), driver, "Contact.sq", "selectAll",
      "SELECT ContactEntity.id, ContactEntity.publicKey, ContactEntity.hexUserId, ContactEntity.shortName, ContactEntity.longName, ContactEntity.hardwareModel, ContactEntity.role, ContactEntity.protocol, ContactEntity.isMessagable, ContactEntity.positionLat, ContactEntity.positionLon, ContactEntity.positionUpdatedMs, ContactEntity.isFavorite, ContactEntity.isBlocked, ContactEntity.firstSeenMs, ContactEntity.lastSeenMs, ContactEntity.lastDmNetworkId, ContactEntity.lastDmNodeId, ContactEntity.signsPackets, ContactEntity.statusMessage, ContactEntity.statusMessageUpdatedMs, ContactEntity.shortNameHint, ContactEntity.aprsSymbol, ContactEntity.aprsComment, ContactEntity.aprsPhg, ContactEntity.isMuted FROM ContactEntity ORDER BY lastSeenMs DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getLong(25)!!
    )
  }

  /**
   * Passes each row straight into the ContactEntity constructor, keeping the argument order of the
   * SELECT list.
   */
  public fun selectAll(): Query<ContactEntity> = selectAll { id, publicKey, hexUserId, shortName,
      longName, hardwareModel, role, protocol, isMessagable, positionLat, positionLon,
      positionUpdatedMs, isFavorite, isBlocked, firstSeenMs, lastSeenMs, lastDmNetworkId, lastDmNodeId,
      signsPackets, statusMessage, statusMessageUpdatedMs, shortNameHint, aprsSymbol, aprsComment,
      aprsPhg, isMuted ->
    ContactEntity(
      id,
      publicKey,
      hexUserId,
      shortName,
      longName,
      hardwareModel,
      role,
      protocol,
      isMessagable,
      positionLat,
      positionLon,
      positionUpdatedMs,
      isFavorite,
      isBlocked,
      firstSeenMs,
      lastSeenMs,
      lastDmNetworkId,
      lastDmNodeId,
      signsPackets,
      statusMessage,
      statusMessageUpdatedMs,
      shortNameHint,
      aprsSymbol,
      aprsComment,
      aprsPhg,
      isMuted
    )
  }

  /**
   * Uses the same column layout and null rules as selectAll, filtered by id. SelectByIdQuery binds
   * the id, and the result is empty when no contact has it.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    publicKey: ByteArray?,
    hexUserId: String,
    shortName: String?,
    longName: String?,
    hardwareModel: String?,
    role: String,
    protocol: String,
    isMessagable: Long,
    positionLat: Double?,
    positionLon: Double?,
    positionUpdatedMs: Long?,
    isFavorite: Long,
    isBlocked: Long,
    firstSeenMs: Long,
    lastSeenMs: Long,
    lastDmNetworkId: String?,
    lastDmNodeId: String?,
    signsPackets: Long,
    statusMessage: String?,
    statusMessageUpdatedMs: Long?,
    shortNameHint: String?,
    aprsSymbol: String?,
    aprsComment: String?,
    aprsPhg: String?,
    isMuted: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getLong(25)!!
    )
  }

  /**
   * The first lambda parameter is named id_ because id is already the method parameter. The row's
   * own value is the one stored in the entity.
   */
  public fun selectById(id: String): Query<ContactEntity> = selectById(id) { id_, publicKey,
      hexUserId, shortName, longName, hardwareModel, role, protocol, isMessagable, positionLat,
      positionLon, positionUpdatedMs, isFavorite, isBlocked, firstSeenMs, lastSeenMs,
      lastDmNetworkId, lastDmNodeId, signsPackets, statusMessage, statusMessageUpdatedMs,
      shortNameHint, aprsSymbol, aprsComment, aprsPhg, isMuted ->
    ContactEntity(
      id_,
      publicKey,
      hexUserId,
      shortName,
      longName,
      hardwareModel,
      role,
      protocol,
      isMessagable,
      positionLat,
      positionLon,
      positionUpdatedMs,
      isFavorite,
      isBlocked,
      firstSeenMs,
      lastSeenMs,
      lastDmNetworkId,
      lastDmNodeId,
      signsPackets,
      statusMessage,
      statusMessageUpdatedMs,
      shortNameHint,
      aprsSymbol,
      aprsComment,
      aprsPhg,
      isMuted
    )
  }

  /**
   * Returns every row with this hexUserId, whatever its protocol. selectIdByHex adds the protocol
   * filter and narrows the match to a single id.
   */
  public fun <T : Any> selectByHex(hexUserId: String, mapper: (
    id: String,
    publicKey: ByteArray?,
    hexUserId: String,
    shortName: String?,
    longName: String?,
    hardwareModel: String?,
    role: String,
    protocol: String,
    isMessagable: Long,
    positionLat: Double?,
    positionLon: Double?,
    positionUpdatedMs: Long?,
    isFavorite: Long,
    isBlocked: Long,
    firstSeenMs: Long,
    lastSeenMs: Long,
    lastDmNetworkId: String?,
    lastDmNodeId: String?,
    signsPackets: Long,
    statusMessage: String?,
    statusMessageUpdatedMs: Long?,
    shortNameHint: String?,
    aprsSymbol: String?,
    aprsComment: String?,
    aprsPhg: String?,
    isMuted: Long,
  ) -> T): Query<T> = SelectByHexQuery(hexUserId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getLong(25)!!
    )
  }

  public fun selectByHex(hexUserId: String): Query<ContactEntity> = selectByHex(hexUserId) {
      // The trailing underscores keep the lambda parameters from shadowing the method's hexUserId,
      // and the row value hexUserId_ is what goes into the entity.
      id_, publicKey, hexUserId_, shortName, longName, hardwareModel, role, protocol, isMessagable,
      positionLat, positionLon, positionUpdatedMs, isFavorite, isBlocked, firstSeenMs, lastSeenMs,
      lastDmNetworkId, lastDmNodeId, signsPackets, statusMessage, statusMessageUpdatedMs,
      shortNameHint, aprsSymbol, aprsComment, aprsPhg, isMuted ->
    ContactEntity(
      id_,
      publicKey,
      hexUserId_,
      shortName,
      longName,
      hardwareModel,
      role,
      protocol,
      isMessagable,
      positionLat,
      positionLon,
      positionUpdatedMs,
      isFavorite,
      isBlocked,
      firstSeenMs,
      lastSeenMs,
      lastDmNetworkId,
      lastDmNodeId,
      signsPackets,
      statusMessage,
      statusMessageUpdatedMs,
      shortNameHint,
      aprsSymbol,
      aprsComment,
      aprsPhg,
      isMuted
    )
  }

  /**
   * Resolve the contact id for a (hexUserId, protocol) pair.
   *
   * Ordering puts ids not prefixed `mt:` or `mc:synth:` first, then the most recently seen;
   * `LIMIT 1` returns a single id.
   */
  public fun selectIdByHex(
    hexUserId: String,
    protocol: String,
  ): Query<String> = SelectIdByHexQuery(hexUserId, protocol) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * MeshCore contact id whose lowercased longName equals [name]. Contacts with a public key come
   * first, then the most recently seen.
   */
  public fun selectMeshCoreIdByName(name: String?): Query<String> =
      SelectMeshCoreIdByNameQuery(name) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Keyless MeshCore contact whose lowercased longName equals [name], most recently seen first.
   */
  public fun selectMeshCorePlaceholderIdByName(name: String?): Query<String> =
      SelectMeshCorePlaceholderIdByNameQuery(name) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * MeshCore ids of non-COMPANION contacts whose hexUserId lies in [prefixLo, prefixHi).
   */
  public fun selectMeshCoreRelayIdsByHexPrefix(prefixLo: String, prefixHi: String): Query<String> =
      SelectMeshCoreRelayIdsByHexPrefixQuery(prefixLo, prefixHi) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Only (id, hexUserId, protocol) of every contact.
   */
  public fun <T : Any> selectAllHexToId(mapper: (
    id: String,
    hexUserId: String,
    protocol: String,
  ) -> T): Query<T> = Query(210064153, arrayOf("ContactEntity"), driver, "Contact.sq",
      "selectAllHexToId", "SELECT id, hexUserId, protocol FROM ContactEntity") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Wraps each row in SelectAllHexToId. The query has no ORDER BY and does not collapse repeated
   * hexUserId values, so a caller building a lookup map decides which id wins.
   */
  public fun selectAllHexToId(): Query<SelectAllHexToId> = selectAllHexToId { id, hexUserId,
      protocol ->
    SelectAllHexToId(
      id,
      hexUserId,
      protocol
    )
  }

  /**
   * Maps each contact to the node behind its `lastDmNodeId`, falling back to the node of its
   * most recent presence row. Contacts with neither are left out. Returns contactId ->
   * viaNodeId.
   */
  public fun <T : Any> selectViaNodeByContactId(mapper: (
    contactId: String,
    viaNodeId: String?,
  ) -> T): Query<T> = Query(-1022648899, arrayOf("ContactEntity", "NodeEntity",
      "ContactNetworkPresenceEntity"), driver, "Contact.sq", "selectViaNodeByContactId", """
  |SELECT
  |    c.id AS contactId,
  |    COALESCE(dmNode.id, freshest.lastNodeId) AS viaNodeId
  |FROM ContactEntity c
  |LEFT JOIN NodeEntity dmNode ON dmNode.id = c.lastDmNodeId
  |LEFT JOIN (
  |    SELECT p.contactId, p.lastNodeId
  |    FROM ContactNetworkPresenceEntity p
  |    INNER JOIN (
  |        SELECT contactId, MAX(lastSeenMs) AS maxTs
  |        FROM ContactNetworkPresenceEntity
  |        WHERE lastNodeId IS NOT NULL
  |        GROUP BY contactId
  |    ) f ON p.contactId = f.contactId AND p.lastSeenMs = f.maxTs
  |) freshest ON freshest.contactId = c.id
  |WHERE COALESCE(dmNode.id, freshest.lastNodeId) IS NOT NULL
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  /**
   * A lastDmNodeId counts only when a NodeEntity row with that id exists. For example, a contact
   * whose lastDmNodeId names a node with no NodeEntity row gets its viaNodeId from its freshest
   * presence row instead. The freshest timestamp is taken only over presence rows with a non-null
   * lastNodeId. The listener covers all three tables read.
   */
  public fun selectViaNodeByContactId(): Query<SelectViaNodeByContactId> =
      selectViaNodeByContactId { contactId, viaNodeId ->
    SelectViaNodeByContactId(
      contactId,
      viaNodeId
    )
  }

  /**
   * Matches isMuted = 1 exactly, so only the value 1 counts as muted here; a row holding 2 would
   * not be listed.
   */
  public fun selectMutedIds(): Query<String> = Query(-934370090, arrayOf("ContactEntity"), driver,
      "Contact.sq", "selectMutedIds", "SELECT id FROM ContactEntity WHERE isMuted = 1") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns an empty result when no row has this id, and otherwise one Long holding the flag as
   * last written by updateFavorite or upsert.
   */
  public fun selectIsFavorite(id: String): Query<Long> = SelectIsFavoriteQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * COUNT(*) without GROUP BY always yields exactly one row, 0 when nothing qualifies, so the !!
   * on column 0 never meets an empty set. A count taken just before deleteStale with the same
   * cutoff equals the rows it removes, unless writes happen in between.
   */
  public fun countStale(cutoffMs: Long): Query<Long> = CountStaleQuery(cutoffMs) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes all 26 columns in one statement. INSERT OR REPLACE removes a conflicting row and
   * inserts the new one, so every value passed here replaces the stored one, including isFavorite,
   * isBlocked, isMuted and firstSeenMs. A caller that wants to keep those must read them first and
   * pass them back.
   */
  public fun upsert(
    id: String,
    publicKey: ByteArray?,
    hexUserId: String,
    shortName: String?,
    longName: String?,
    hardwareModel: String?,
    role: String,
    protocol: String,
    isMessagable: Long,
    positionLat: Double?,
    positionLon: Double?,
    positionUpdatedMs: Long?,
    isFavorite: Long,
    isBlocked: Long,
    firstSeenMs: Long,
    lastSeenMs: Long,
    lastDmNetworkId: String?,
    lastDmNodeId: String?,
    signsPackets: Long,
    statusMessage: String?,
    statusMessageUpdatedMs: Long?,
    shortNameHint: String?,
    aprsSymbol: String?,
    aprsComment: String?,
    aprsPhg: String?,
    isMuted: Long,
  ) {
    // The 26 is the number of parameters the driver expects; it must match both the placeholder
    // count and the binder calls below.
    driver.execute(-1700172644, """
        |INSERT OR REPLACE INTO ContactEntity (
        |    id, publicKey, hexUserId, shortName, longName, hardwareModel, role,
        |    protocol, isMessagable, positionLat, positionLon, positionUpdatedMs,
        |    isFavorite, isBlocked, firstSeenMs, lastSeenMs, lastDmNetworkId, lastDmNodeId,
        |    signsPackets, statusMessage, statusMessageUpdatedMs, shortNameHint, aprsSymbol, aprsComment, aprsPhg, isMuted
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 26) {
          // Bind indices are zero-based and follow the column list order. A null value for a
          // nullable column binds as SQL NULL.
          bindString(0, id)
          bindBytes(1, publicKey)
          bindString(2, hexUserId)
          bindString(3, shortName)
          bindString(4, longName)
          bindString(5, hardwareModel)
          bindString(6, role)
          bindString(7, protocol)
          bindLong(8, isMessagable)
          bindDouble(9, positionLat)
          bindDouble(10, positionLon)
          bindLong(11, positionUpdatedMs)
          bindLong(12, isFavorite)
          bindLong(13, isBlocked)
          bindLong(14, firstSeenMs)
          // lastSeenMs is written as given, so unlike updateLastSeenOnly an upsert can move it
          // backwards.
          bindLong(15, lastSeenMs)
          bindString(16, lastDmNetworkId)
          bindString(17, lastDmNodeId)
          bindLong(18, signsPackets)
          bindString(19, statusMessage)
          bindLong(20, statusMessageUpdatedMs)
          bindString(21, shortNameHint)
          bindString(22, aprsSymbol)
          bindString(23, aprsComment)
          bindString(24, aprsPhg)
          bindLong(25, isMuted)
        }
    // Runs only after the statement succeeds, so every ContactEntity listener, including every
    // select in this class, re-runs. Inside a transaction, TransacterImpl holds the notification
    // until commit.
    notifyQueries(-1700172644) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Writes all three position columns together, so a coordinate never changes without its
   * timestamp. Null arguments store NULL rather than keeping the old position.
   */
  public fun updatePosition(
    positionLat: Double?,
    positionLon: Double?,
    positionUpdatedMs: Long?,
    id: String,
  ) {
    driver.execute(-1137511553, """
        |UPDATE ContactEntity SET positionLat = ?, positionLon = ?, positionUpdatedMs = ? WHERE id = ?
        """.trimMargin(), 4) {
          bindDouble(0, positionLat)
          bindDouble(1, positionLon)
          bindLong(2, positionUpdatedMs)
          // id binds last because it fills the WHERE placeholder, which comes after the three SET
          // placeholders.
          bindString(3, id)
        }
    notifyQueries(-1137511553) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Clears the same three columns that updatePosition writes. An unknown id updates no row but
   * still notifies listeners.
   */
  public fun clearPosition(id: String) {
    driver.execute(1444707977, """
        |UPDATE ContactEntity SET positionLat = NULL, positionLon = NULL, positionUpdatedMs = NULL WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(1444707977) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Raises lastSeenMs to the given value; never lowers it.
   */
  public fun updateLastSeenOnly(lastSeenMs: Long?, id: String) {
    // MAX(lastSeenMs, ?) keeps the larger of the stored and new values: a stored 1000 with 900
    // passed stays 1000, and with 1200 passed becomes 1200. SQLite's two-argument MAX returns NULL
    // when either argument is NULL, so callers should pass a non-null value.
    driver.execute(-1919095597, "UPDATE ContactEntity SET lastSeenMs = MAX(lastSeenMs, ?) WHERE id = ?", 2) {
          bindLong(0, lastSeenMs)
          bindString(1, id)
        }
    notifyQueries(-1919095597) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Stores the flag as given. deleteStale spares a row only while isFavorite is non-zero, so any
   * non-zero value protects it from cleanup.
   */
  public fun updateFavorite(isFavorite: Long, id: String) {
    driver.execute(-834526222, "UPDATE ContactEntity SET isFavorite = ? WHERE id = ?", 2) {
          bindLong(0, isFavorite)
          bindString(1, id)
        }
    notifyQueries(-834526222) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Stores the flag as given; none of the statements in this class filter on isBlocked.
   */
  public fun updateBlocked(isBlocked: Long, id: String) {
    driver.execute(-82254634, "UPDATE ContactEntity SET isBlocked = ? WHERE id = ?", 2) {
          bindLong(0, isBlocked)
          bindString(1, id)
        }
    notifyQueries(-82254634) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Pass 1 to mute, because selectMutedIds compares with 1 exactly.
   */
  public fun updateMuted(isMuted: Long, id: String) {
    driver.execute(28223189, "UPDATE ContactEntity SET isMuted = ? WHERE id = ?", 2) {
          bindLong(0, isMuted)
          bindString(1, id)
        }
    notifyQueries(28223189) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Only ever sets signsPackets to 1; of the methods here, only upsert can store another value.
   */
  public fun markSignsPackets(id: String) {
    driver.execute(1054610511, "UPDATE ContactEntity SET signsPackets = 1 WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(1054610511) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Message and timestamp are written together, and passing null for both clears them.
   */
  public fun updateStatusMessage(
    statusMessage: String?,
    statusMessageUpdatedMs: Long?,
    id: String,
  ) {
    driver.execute(572784415, """
        |UPDATE ContactEntity SET statusMessage = ?, statusMessageUpdatedMs = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, statusMessage)
          bindLong(1, statusMessageUpdatedMs)
          bindString(2, id)
        }
    notifyQueries(572784415) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * The shortName IS NULL condition writes the hint only while no short name is stored. Once
   * updateNames sets a shortName, calls here change nothing, though listeners are still notified.
   */
  public fun setShortNameHint(hint: String?, id: String) {
    driver.execute(52301369, "UPDATE ContactEntity SET shortNameHint = ? WHERE id = ? AND shortName IS NULL", 2) {
          bindString(0, hint)
          bindString(1, id)
        }
    notifyQueries(52301369) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Both names are overwritten, so passing null for one clears it. Any stored shortNameHint is
   * left in place when a shortName arrives.
   */
  public fun updateNames(
    shortName: String?,
    longName: String?,
    id: String,
  ) {
    driver.execute(28544178, "UPDATE ContactEntity SET shortName = ?, longName = ? WHERE id = ?", 3) {
          bindString(0, shortName)
          bindString(1, longName)
          bindString(2, id)
        }
    notifyQueries(28544178) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Stores the DM route (networkId+nodeId) used to reach this contact directly.
   */
  public fun rememberDmRoute(
    networkId: String?,
    nodeId: String?,
    id: String,
  ) {
    // Network and node ids are written as a pair in one statement, and clearDmRouteForNode nulls
    // both at once.
    driver.execute(1246298918, "UPDATE ContactEntity SET lastDmNetworkId = ?, lastDmNodeId = ? WHERE id = ?", 3) {
          bindString(0, networkId)
          bindString(1, nodeId)
          bindString(2, id)
        }
    notifyQueries(1246298918) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Detaches every DM route that points at [nodeId]. Passing null clears the network of routes
   * that have no node.
   */
  public fun clearDmRouteForNode(nodeId: String?) {
    // The SQL text depends on nodeId. A null argument switches to IS, because = NULL never matches
    // in SQL. Since the text varies, the identifier is null, which tells the driver not to reuse a
    // cached statement. Example: nodeId "n1" clears every contact whose lastDmNodeId is "n1".
    driver.execute(null, """
        |UPDATE ContactEntity SET lastDmNetworkId = NULL, lastDmNodeId = NULL WHERE lastDmNodeId ${ if (nodeId == null) "IS" else "=" } ?
        """.trimMargin(), 1) {
          bindString(0, nodeId)
        }
    notifyQueries(-1043280789) { emit ->
      emit("ContactEntity")
    }
  }

  /**
   * Deletes by id alone; an unknown id removes nothing but still notifies.
   */
  public fun delete(id: String) {
    driver.execute(2097731864, "DELETE FROM ContactEntity WHERE id = ?", 1) {
          bindString(0, id)
        }
    // Besides ContactEntity, the presence, metrics, hop, path, position and signal tables are
    // notified, so their observers re-run even though the statement names only ContactEntity.
    notifyQueries(2097731864) { emit ->
      emit("ContactEntity")
      emit("ContactNetworkPresenceEntity")
      emit("DeviceMetricsHistoryEntity")
      emit("EnvironmentMetricsHistoryEntity")
      emit("HopSampleEntity")
      emit("PathObservationEntity")
      emit("PositionHistoryEntity")
      emit("SignalSampleEntity")
    }
  }

  /**
   * Deletes rows whose `lastSeenMs` is older than [cutoffMs]. Favorites are spared, as are rows
   * with messages sent from them or contact links. [countStale] uses the same predicate, so both
   * must stay identical.
   */
  public fun deleteStale(cutoffMs: Long) {
    // A row is deleted only if all four conditions hold. With cutoff 5000, a non-favorite last
    // seen at 4000 with no messages and no links is removed. The same row is kept if one
    // MessageEntity row has its id as fromContactId. The comparison is strict, so a lastSeenMs
    // equal to the cutoff survives.
    driver.execute(-514659999, """
        |DELETE FROM ContactEntity
        |WHERE lastSeenMs < ?
        |AND isFavorite = 0
        |AND NOT EXISTS (SELECT 1 FROM MessageEntity WHERE MessageEntity.fromContactId = ContactEntity.id)
        |AND NOT EXISTS (SELECT 1 FROM ContactLinkEntity WHERE ContactLinkEntity.contactId = ContactEntity.id)
        """.trimMargin(), 1) {
          bindLong(0, cutoffMs)
        }
    // Notifies the same set of tables as delete.
    notifyQueries(-514659999) { emit ->
      emit("ContactEntity")
      emit("ContactNetworkPresenceEntity")
      emit("DeviceMetricsHistoryEntity")
      emit("EnvironmentMetricsHistoryEntity")
      emit("HopSampleEntity")
      emit("PathObservationEntity")
      emit("PositionHistoryEntity")
      emit("SignalSampleEntity")
    }
  }

  /**
   * Removes every contact with no filter, favorites included, and notifies the same tables as
   * delete.
   */
  public fun deleteAll() {
    // With zero parameters there is nothing to bind, so no binder block is passed.
    driver.execute(1755869545, "DELETE FROM ContactEntity", 0)
    notifyQueries(1755869545) { emit ->
      emit("ContactEntity")
      emit("ContactNetworkPresenceEntity")
      emit("DeviceMetricsHistoryEntity")
      emit("EnvironmentMetricsHistoryEntity")
      emit("HopSampleEntity")
      emit("PathObservationEntity")
      emit("PositionHistoryEntity")
      emit("SignalSampleEntity")
    }
  }

  /**
   * Keeps the id so that execute can bind it each time the query runs, including re-runs after a
   * notification.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Attaches to ContactEntity, the table every write in this class notifies.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", listener = listener)
    }

    /**
     * The column order here must match the indices read by the selectById mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-528155685, """
    |SELECT ContactEntity.id, ContactEntity.publicKey, ContactEntity.hexUserId, ContactEntity.shortName, ContactEntity.longName, ContactEntity.hardwareModel, ContactEntity.role, ContactEntity.protocol, ContactEntity.isMessagable, ContactEntity.positionLat, ContactEntity.positionLon, ContactEntity.positionUpdatedMs, ContactEntity.isFavorite, ContactEntity.isBlocked, ContactEntity.firstSeenMs, ContactEntity.lastSeenMs, ContactEntity.lastDmNetworkId, ContactEntity.lastDmNodeId, ContactEntity.signsPackets, ContactEntity.statusMessage, ContactEntity.statusMessageUpdatedMs, ContactEntity.shortNameHint, ContactEntity.aprsSymbol, ContactEntity.aprsComment, ContactEntity.aprsPhg, ContactEntity.isMuted FROM ContactEntity WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Labels the query with its file and name in logs and errors.
     */
    override fun toString(): String = "Contact.sq:selectById"
  }

  /**
   * Keeps the hexUserId so that every re-run binds the same value.
   */
  private inner class SelectByHexQuery<out T : Any>(
    public val hexUserId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", listener = listener)
    }

    /**
     * Only hexUserId filters rows here; there is no protocol condition.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(807042139, """
    |SELECT ContactEntity.id, ContactEntity.publicKey, ContactEntity.hexUserId, ContactEntity.shortName, ContactEntity.longName, ContactEntity.hardwareModel, ContactEntity.role, ContactEntity.protocol, ContactEntity.isMessagable, ContactEntity.positionLat, ContactEntity.positionLon, ContactEntity.positionUpdatedMs, ContactEntity.isFavorite, ContactEntity.isBlocked, ContactEntity.firstSeenMs, ContactEntity.lastSeenMs, ContactEntity.lastDmNetworkId, ContactEntity.lastDmNodeId, ContactEntity.signsPackets, ContactEntity.statusMessage, ContactEntity.statusMessageUpdatedMs, ContactEntity.shortNameHint, ContactEntity.aprsSymbol, ContactEntity.aprsComment, ContactEntity.aprsPhg, ContactEntity.isMuted FROM ContactEntity WHERE hexUserId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, hexUserId)
    }

    override fun toString(): String = "Contact.sq:selectByHex"
  }

  /**
   * Keeps the hexUserId and protocol pair that is bound into the single-id lookup.
   */
  private inner class SelectIdByHexQuery<out T : Any>(
    public val hexUserId: String,
    public val protocol: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", listener = listener)
    }

    /**
     * The boolean sorts as 0 or 1, so ASC puts ids starting with neither mt: nor mc:synth: first.
     * Example: rows mt:a seen at 900 and x seen at 100 give x, and between two unprefixed rows the
     * later lastSeenMs wins. SQLite's LIKE ignores ASCII case by default, so MT:a also counts as
     * prefixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-510226880, """
    |SELECT id FROM ContactEntity
    |WHERE hexUserId = ? AND protocol = ?
    |ORDER BY (id LIKE 'mt:%' OR id LIKE 'mc:synth:%') ASC, lastSeenMs DESC
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, hexUserId)
      // Protocol is compared with =, so it must match the stored text exactly.
      bindString(1, protocol)
    }

    override fun toString(): String = "Contact.sq:selectIdByHex"
  }

  /**
   * Keeps the id for the single-column favorite lookup.
   */
  private inner class SelectIsFavoriteQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", listener = listener)
    }

    /**
     * Reads only isFavorite, so the mapper sees column 0 alone.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1739577809, "SELECT isFavorite FROM ContactEntity WHERE id = ?", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Contact.sq:selectIsFavorite"
  }

  /**
   * name stays nullable because the SQL switches between IS and = on it.
   */
  private inner class SelectMeshCoreIdByNameQuery<out T : Any>(
    public val name: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", listener = listener)
    }

    /**
     * A null name gives lower(longName) IS NULL, which cannot hold next to longName IS NOT NULL,
     * so the result is empty. Only the stored side goes through lower(), so callers should pass
     * the name already lowercased. (publicKey IS NULL) ASC ranks keyed rows first: a keyed row
     * seen at 100 beats a keyless one seen at 900.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT id FROM ContactEntity
    |WHERE protocol = 'MESHCORE' AND longName IS NOT NULL AND lower(longName) ${ if (name == null) "IS" else "=" } ?
    |ORDER BY (publicKey IS NULL) ASC, lastSeenMs DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "Contact.sq:selectMeshCoreIdByName"
  }

  /**
   * Keeps the name used to look up a keyless placeholder.
   */
  private inner class SelectMeshCorePlaceholderIdByNameQuery<out T : Any>(
    public val name: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", listener = listener)
    }

    /**
     * Uses the same IS/= switch and the same null-name result as selectMeshCoreIdByName. publicKey
     * IS NULL limits the match to keyless rows, the ones that rank behind any keyed match there.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT id FROM ContactEntity
    |WHERE protocol = 'MESHCORE' AND publicKey IS NULL
    |  AND longName IS NOT NULL AND lower(longName) ${ if (name == null) "IS" else "=" } ?
    |ORDER BY lastSeenMs DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "Contact.sq:selectMeshCorePlaceholderIdByName"
  }

  /**
   * Keeps both bounds of the hexUserId range.
   */
  private inner class SelectMeshCoreRelayIdsByHexPrefixQuery<out T : Any>(
    public val prefixLo: String,
    public val prefixHi: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", listener = listener)
    }

    /**
     * Both bounds compare as strings, so the range is half-open: with prefixLo "ab" and prefixHi
     * "ac", "ab01" and "abff" match but "ac00" does not. There is no ORDER BY or LIMIT, so every
     * match comes back in whatever order SQLite picks.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-378565350, """
    |SELECT id FROM ContactEntity
    |WHERE protocol = 'MESHCORE' AND role != 'COMPANION'
    |  AND hexUserId >= ? AND hexUserId < ?
    """.trimMargin(), mapper, 2) {
      bindString(0, prefixLo)
      bindString(1, prefixHi)
    }

    override fun toString(): String = "Contact.sq:selectMeshCoreRelayIdsByHexPrefix"
  }

  /**
   * Keeps the cutoff that is bound into the count.
   */
  private inner class CountStaleQuery<out T : Any>(
    public val cutoffMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also listens on MessageEntity and ContactLinkEntity because the predicate reads them, so a
     * new message or link can lower the count without any contact row changing.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", "MessageEntity", "ContactLinkEntity", listener = listener)
    }

    /**
     * Must name the same tables as addListener, or the listener stays registered on any table left
     * out.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", "MessageEntity", "ContactLinkEntity", listener =
          listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(82094263, """
    |SELECT COUNT(*) FROM ContactEntity
    |WHERE lastSeenMs < ?
    |AND isFavorite = 0
    |AND NOT EXISTS (SELECT 1 FROM MessageEntity WHERE MessageEntity.fromContactId = ContactEntity.id)
    |AND NOT EXISTS (SELECT 1 FROM ContactLinkEntity WHERE ContactLinkEntity.contactId = ContactEntity.id)
    """.trimMargin(), mapper, 1) {
      // The cutoff binds to the single lastSeenMs placeholder, as it does in deleteStale.
      bindLong(0, cutoffMs)
    }

    override fun toString(): String = "Contact.sq:countStale"
  }
}
