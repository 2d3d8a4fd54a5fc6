/*
 * Reads and writes rows of the MessageEntity table through one SqlDriver and tells observers when
 * that table changes. Each read method wraps its SQL in a Query whose cursor lambda reads columns
 * by position and hands them to a mapper. Callers either pass their own mapper or use the overload
 * that builds MessageEntity or a small row type. Every query registers listeners on the tables it
 * reads, and every write ends with notifyQueries naming MessageEntity so that listening queries
 * can re-run. Where a nullable argument is compared, the SQL text switches between IS and = on
 * each call, so those statements are run with a null identifier.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Keeps no state of its own beyond the driver it is given; everything lives in the database, so
 * methods can be called in any order. Grouping several writes atomically is left to the
 * transaction support inherited from TransacterImpl.
 */
public class MessageQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a query for the 200 newest messages of one channel, newest first. The query runs when
   * the caller executes or observes it. The cursor lambda reads columns 0 to 30 by position, so
   * this order must match the SELECT list in SelectForChannelQuery exactly. Columns typed non-null
   * are read with !!, so a NULL stored in one of them throws when that row is mapped. A null
   * channelId selects rows whose channelId IS NULL; it does not match nothing.
   */
  public fun <T : Any> selectForChannel(channelId: String?, mapper: (
    id: String,
    channelId: String?,
    dmContactId: String?,
    nodeId: String,
    fromContactId: String,
    isOutgoing: Long,
    body: String,
    replyToId: String?,
    reactionsJson: String,
    timestampMs: Long,
    hops: Long?,
    rssi: Long?,
    snr: Double?,
    relayNodeId: String?,
    pathNodeIdsJson: String,
    repeatCount: Long,
    repeaterIdsJson: String,
    isRead: Long,
    sendState: String,
    lastRepeatTimestampMs: Long?,
    nodeTimestampMs: Long?,
    ackedAtMs: Long?,
    sendError: String?,
    hopStart: Long?,
    viaMqtt: Long,
    xeddsaSigned: Long,
    meshcoreScope: String?,
    toHexId: String?,
    replyReaction: String?,
    pathReceptionsJson: String,
    txAttempts: Long?,
  ) -> T): Query<T> = SelectForChannelQuery(channelId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Uses the MessageEntity constructor as the mapper, so its parameters must take the 31 values in
   * the same order as the cursor reads them. Two neighbouring parameters of the same type swapped
   * there would still compile and would silently mix those fields.
   */
  public fun selectForChannel(channelId: String?): Query<MessageEntity> = selectForChannel(channelId,
      ::MessageEntity)

  /**
   * Reads the same 31 columns in the same order as selectForChannel, for the 200 newest rows of
   * one direct-message thread. A null dmContactId matches rows whose dmContactId IS NULL.
   */
  public fun <T : Any> selectForDm(dmContactId: String?, mapper: (
    id: String,
    channelId: String?,
    dmContactId: String?,
    nodeId: String,
    fromContactId: String,
    isOutgoing: Long,
    body: String,
    replyToId: String?,
    reactionsJson: String,
    timestampMs: Long,
    hops: Long?,
    rssi: Long?,
    snr: Double?,
    relayNodeId: String?,
    pathNodeIdsJson: String,
    repeatCount: Long,
    repeaterIdsJson: String,
    isRead: Long,
    sendState: String,
    lastRepeatTimestampMs: Long?,
    nodeTimestampMs: Long?,
    ackedAtMs: Long?,
    sendError: String?,
    hopStart: Long?,
    viaMqtt: Long,
    xeddsaSigned: Long,
    meshcoreScope: String?,
    toHexId: String?,
    replyReaction: String?,
    pathReceptionsJson: String,
    txAttempts: Long?,
  ) -> T): Query<T> = SelectForDmQuery(dmContactId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Maps each row through the MessageEntity constructor, so that constructor's parameter order
   * must follow the column order read above.
   */
  public fun selectForDm(dmContactId: String?): Query<MessageEntity> = selectForDm(dmContactId,
      ::MessageEntity)

  /**
   * Looks a message up by its id with no LIMIT. The result is empty when no row has that id. It
   * holds more than one row only if id values are not unique in the table.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    channelId: String?,
    dmContactId: String?,
    nodeId: String,
    fromContactId: String,
    isOutgoing: Long,
    body: String,
    replyToId: String?,
    reactionsJson: String,
    timestampMs: Long,
    hops: Long?,
    rssi: Long?,
    snr: Double?,
    relayNodeId: String?,
    pathNodeIdsJson: String,
    repeatCount: Long,
    repeaterIdsJson: String,
    isRead: Long,
    sendState: String,
    lastRepeatTimestampMs: Long?,
    nodeTimestampMs: Long?,
    ackedAtMs: Long?,
    sendError: String?,
    hopStart: Long?,
    viaMqtt: Long,
    xeddsaSigned: Long,
    meshcoreScope: String?,
    toHexId: String?,
    replyReaction: String?,
    pathReceptionsJson: String,
    txAttempts: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Convenience form of selectById; callers usually take the first row or null from the returned
   * query.
   */
  public fun selectById(id: String): Query<MessageEntity> = selectById(id, ::MessageEntity)

  /**
   * Finds at most one message in a channel whose id, after its first colon, equals idSuffix. For
   * example, with id "a:42" and idSuffix "42" the row matches. An id with no colon is compared
   * whole, because instr returns 0 and substr then starts at position 1.
   */
  public fun <T : Any> selectTwinInConversation(
    channelId: String?,
    idSuffix: String,
    mapper: (
      id: String,
      channelId: String?,
      dmContactId: String?,
      nodeId: String,
      fromContactId: String,
      isOutgoing: Long,
      body: String,
      replyToId: String?,
      reactionsJson: String,
      timestampMs: Long,
      hops: Long?,
      rssi: Long?,
      snr: Double?,
      relayNodeId: String?,
      pathNodeIdsJson: String,
      repeatCount: Long,
      repeaterIdsJson: String,
      isRead: Long,
      sendState: String,
      lastRepeatTimestampMs: Long?,
      nodeTimestampMs: Long?,
      ackedAtMs: Long?,
      sendError: String?,
      hopStart: Long?,
      viaMqtt: Long,
      xeddsaSigned: Long,
      meshcoreScope: String?,
      toHexId: String?,
      replyReaction: String?,
      pathReceptionsJson: String,
      txAttempts: Long?,
  ) -> T,
  ): Query<T> = SelectTwinInConversationQuery(channelId, idSuffix) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Same lookup, mapped to MessageEntity; the channel test uses IS when channelId is null.
   */
  public fun selectTwinInConversation(channelId: String?, idSuffix: String): Query<MessageEntity> =
      selectTwinInConversation(channelId, idSuffix, ::MessageEntity)

  /**
   * Counts rows in the channel whose isRead is 0, whatever their direction. COUNT over no rows
   * still yields one row holding 0, so the !! on column 0 cannot fail, even for an unknown or
   * empty channel.
   */
  public fun countUnreadForChannel(channelId: String?): Query<Long> =
      CountUnreadForChannelQuery(channelId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts unread inbound messages whose channel appears in NetworkChannelEntity with isMuted = 0.
   * Rows with a null channelId, or whose channel has no NetworkChannelEntity row, never count. The
   * query is registered on both tables, so changing a channel's mute flag re-runs it as well as
   * message writes do.
   */
  public fun unreadCountExcludingMuted(): Query<Long> = Query(-1_403_414_720, arrayOf("MessageEntity",
      "NetworkChannelEntity"), driver, "Message.sq", "unreadCountExcludingMuted",
      """
      |SELECT COUNT(*) FROM MessageEntity
      |WHERE isRead = 0
      |AND channelId IN (SELECT id FROM NetworkChannelEntity WHERE isMuted = 0)
      |AND isOutgoing = 0
      """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Gives one row per channel that has at least one unread inbound message. A channel with none is
   * absent, not returned with 0, so callers must treat a missing channel as zero. The channelId IS
   * NOT NULL filter is what makes the !! on column 0 hold.
   */
  public fun <T : Any> unreadCountByChannel(mapper: (channelId: String, cnt: Long) -> T): Query<T> =
      Query(599_499_136, arrayOf("MessageEntity"), driver, "Message.sq", "unreadCountByChannel",
      """
      |SELECT channelId, COUNT(*) AS cnt FROM MessageEntity
      |WHERE isRead = 0 AND isOutgoing = 0 AND channelId IS NOT NULL
      |GROUP BY channelId
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Packs each channel and count pair into UnreadCountByChannel.
   */
  public fun unreadCountByChannel(): Query<UnreadCountByChannel> = unreadCountByChannel { channelId,
      cnt ->
    UnreadCountByChannel(
      channelId,
      cnt
    )
  }

  /**
   * Lists every unread inbound channel message with its sender node and body. replyToOwn is 1 only
   * when replyToId names a row still stored that has isOutgoing = 1. For example, a reply to one
   * of our own messages gives 1, but gives 0 once that original row has been deleted or trimmed
   * away. The EXISTS subquery runs per row, so cost grows with the number of unread rows.
   */
  public fun <T : Any> unreadInboundChannelRows(mapper: (
    channelId: String,
    nodeId: String,
    body: String,
    replyToOwn: Long,
  ) -> T): Query<T> = Query(-674_263_066, arrayOf("MessageEntity"), driver, "Message.sq",
      "unreadInboundChannelRows",
      """
      |SELECT m.channelId, m.nodeId, m.body,
      |    CASE WHEN m.replyToId IS NOT NULL AND EXISTS (
      |        SELECT 1 FROM MessageEntity r WHERE r.id = m.replyToId AND r.isOutgoing = 1
      |    ) THEN 1 ELSE 0 END AS replyToOwn
      |FROM MessageEntity m
      |WHERE m.isRead = 0 AND m.isOutgoing = 0 AND m.channelId IS NOT NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Wraps each row as UnreadInboundChannelRows; replyToOwn stays a Long holding 0 or 1.
   */
  public fun unreadInboundChannelRows(): Query<UnreadInboundChannelRows> =
      unreadInboundChannelRows { channelId, nodeId, body, replyToOwn ->
    UnreadInboundChannelRows(
      channelId,
      nodeId,
      body,
      replyToOwn
    )
  }

  /**
   * Counts unread inbound messages across all direct-message threads, taken as rows with a
   * non-null dmContactId.
   */
  public fun unreadDmCount(): Query<Long> = Query(432_220_739, arrayOf("MessageEntity"), driver,
      "Message.sq", "unreadDmCount",
      """
      |SELECT COUNT(*) FROM MessageEntity
      |WHERE isRead = 0 AND isOutgoing = 0 AND dmContactId IS NOT NULL
      """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same DM unread count, but only for messages whose nodeId is in the given collection. The
   * placeholder list is rebuilt on every execution from the collection's current size.
   */
  public fun unreadDmCountForNodes(nodeId: Collection<String>): Query<Long> =
      UnreadDmCountForNodesQuery(nodeId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Gives one row per DM contact that has unread inbound messages. Contacts with nothing unread
   * are absent, not returned with 0.
   */
  public fun <T : Any> unreadCountByDmContact(mapper: (dmContactId: String, cnt: Long) -> T):
      Query<T> = Query(-1_916_523_372, arrayOf("MessageEntity"), driver, "Message.sq",
      "unreadCountByDmContact",
      """
      |SELECT dmContactId, COUNT(*) AS cnt FROM MessageEntity
      |WHERE isRead = 0 AND isOutgoing = 0 AND dmContactId IS NOT NULL
      |GROUP BY dmContactId
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Packs each contact and count pair into UnreadCountByDmContact.
   */
  public fun unreadCountByDmContact(): Query<UnreadCountByDmContact> =
      unreadCountByDmContact { dmContactId, cnt ->
    UnreadCountByDmContact(
      dmContactId,
      cnt
    )
  }

  /**
   * Lists every contact that has at least one direct message, with the newest timestampMs in that
   * thread, most recent thread first. Messages in both directions count toward the ordering.
   */
  public fun <T : Any> activeDmContactIds(mapper: (dmContactId: String, lastMessageMs: Long?) ->
      T): Query<T> = Query(-1_089_892_709, arrayOf("MessageEntity"), driver, "Message.sq",
      "activeDmContactIds",
      """
      |SELECT dmContactId, MAX(timestampMs) AS lastMessageMs
      |FROM MessageEntity
      |WHERE dmContactId IS NOT NULL
      |GROUP BY dmContactId
      |ORDER BY lastMessageMs DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)
    )
  }

  /**
   * Wraps each row as ActiveDmContactIds.
   */
  public fun activeDmContactIds(): Query<ActiveDmContactIds> = activeDmContactIds { dmContactId,
      lastMessageMs ->
    ActiveDmContactIds(
      dmContactId,
      lastMessageMs
    )
  }

  /**
   * Returns, per DM contact, the direction, send state, hops and time of the newest message. The
   * inner join keeps the rows whose timestamp equals that contact's maximum. When two messages
   * share that exact time, both join, and the outer GROUP BY keeps one of them; SQLite does not
   * fix which. For example, messages at 10 and 20 give the row at 20.
   */
  public fun <T : Any> lastMessagePerDmContact(mapper: (
    dmContactId: String,
    isOutgoing: Long,
    sendState: String,
    hops: Long?,
    timestampMs: Long,
  ) -> T): Query<T> = Query(1_806_427_607, arrayOf("MessageEntity"), driver, "Message.sq",
      "lastMessagePerDmContact",
      """
      |SELECT m.dmContactId, m.isOutgoing, m.sendState, m.hops, m.timestampMs
      |FROM MessageEntity m
      |INNER JOIN (
      |    SELECT dmContactId, MAX(timestampMs) AS maxTs
      |    FROM MessageEntity
      |    WHERE dmContactId IS NOT NULL
      |    GROUP BY dmContactId
      |) latest ON m.dmContactId = latest.dmContactId AND m.timestampMs = latest.maxTs
      |WHERE m.dmContactId IS NOT NULL
      |GROUP BY m.dmContactId
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!!
    )
  }

  /**
   * Wraps each row as LastMessagePerDmContact.
   */
  public fun lastMessagePerDmContact(): Query<LastMessagePerDmContact> =
      lastMessagePerDmContact { dmContactId, isOutgoing, sendState, hops, timestampMs ->
    LastMessagePerDmContact(
      dmContactId,
      isOutgoing,
      sendState,
      hops,
      timestampMs
    )
  }

  /**
   * Finds DM threads whose dmContactId has no ContactEntity row, with first and last message
   * times. protocol comes from the sending node through a LEFT JOIN, so it is null when no
   * NodeEntity row exists. When the thread's messages came through several nodes, MAX picks one
   * protocol value. The query is registered on all three tables it reads.
   */
  public fun <T : Any> orphanDmThreads(mapper: (
    contactId: String,
    protocol: String?,
    toHexId: String?,
    firstMessageMs: Long?,
    lastMessageMs: Long?,
  ) -> T): Query<T> = Query(1_577_781_028, arrayOf("MessageEntity", "NodeEntity", "ContactEntity"),
      driver, "Message.sq", "orphanDmThreads",
      """
      |SELECT m.dmContactId AS contactId,
      |    MAX(n.protocol) AS protocol,
      |    MAX(m.toHexId) AS toHexId,
      |    MIN(m.timestampMs) AS firstMessageMs,
      |    MAX(m.timestampMs) AS lastMessageMs
      |FROM MessageEntity m
      |LEFT JOIN NodeEntity n ON n.id = m.nodeId
      |WHERE m.dmContactId IS NOT NULL
      |  AND NOT EXISTS (SELECT 1 FROM ContactEntity c WHERE c.id = m.dmContactId)
      |GROUP BY m.dmContactId
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4)
    )
  }

  /**
   * Wraps each row as OrphanDmThreads.
   */
  public fun orphanDmThreads(): Query<OrphanDmThreads> = orphanDmThreads { contactId, protocol,
      toHexId, firstMessageMs, lastMessageMs ->
    OrphanDmThreads(
      contactId,
      protocol,
      toHexId,
      firstMessageMs,
      lastMessageMs
    )
  }

  /**
   * Single-contact form of orphanDmThreads. It yields no row when a ContactEntity row with that id
   * exists, or when the contact has no messages, because GROUP BY then forms no group. Every
   * column is read as nullable, so no !! can throw here.
   */
  public fun <T : Any> orphanDmThread(contactId: String?, mapper: (
    contactId: String?,
    protocol: String?,
    toHexId: String?,
    firstMessageMs: Long?,
    lastMessageMs: Long?,
  ) -> T): Query<T> = OrphanDmThreadQuery(contactId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4)
    )
  }

  /**
   * Wraps the result as OrphanDmThread, passing contactId through as read from the row, not from
   * the argument.
   */
  public fun orphanDmThread(contactId: String?): Query<OrphanDmThread> = orphanDmThread(contactId) {
      contactId, protocol, toHexId, firstMessageMs, lastMessageMs ->
    OrphanDmThread(
      contactId,
      protocol,
      toHexId,
      firstMessageMs,
      lastMessageMs
    )
  }

  /**
   * Returns path JSON and time for the newest inbound messages sent by nodes of one network, up to
   * limit rows. Messages whose node has no NodeEntity row are dropped by the inner join. Rows
   * whose path is exactly '[]' are skipped.
   */
  public fun <T : Any> meshCorePathsForNetwork(
    networkId: String?,
    limit: Long,
    mapper: (pathNodeIdsJson: String, timestampMs: Long) -> T,
  ): Query<T> = MeshCorePathsForNetworkQuery(networkId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Wraps each row as MeshCorePathsForNetwork.
   */
  public fun meshCorePathsForNetwork(networkId: String?, limit: Long): Query<MeshCorePathsForNetwork> =
      meshCorePathsForNetwork(networkId, limit) { pathNodeIdsJson, timestampMs ->
    MeshCorePathsForNetwork(
      pathNodeIdsJson,
      timestampMs
    )
  }

  /**
   * Like meshCorePathsForNetwork but keyed by the sender's fromContactId, with no join. Rows whose
   * node is unknown are therefore still included.
   */
  public fun <T : Any> meshCorePathsForContact(
    contactId: String,
    limit: Long,
    mapper: (pathNodeIdsJson: String, timestampMs: Long) -> T,
  ): Query<T> = MeshCorePathsForContactQuery(contactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Wraps each row as MeshCorePathsForContact.
   */
  public fun meshCorePathsForContact(contactId: String, limit: Long): Query<MeshCorePathsForContact>
      = meshCorePathsForContact(contactId, limit) { pathNodeIdsJson, timestampMs ->
    MeshCorePathsForContact(
      pathNodeIdsJson,
      timestampMs
    )
  }

  /**
   * Returns id and reaction JSON for one node's messages whose reactionsJson is not exactly the
   * text '[]'.
   */
  public fun <T : Any> selectWithReactionsForNode(nodeId: String, mapper: (id: String,
      reactionsJson: String) -> T): Query<T> = SelectWithReactionsForNodeQuery(nodeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps each row as SelectWithReactionsForNode.
   */
  public fun selectWithReactionsForNode(nodeId: String): Query<SelectWithReactionsForNode> =
      selectWithReactionsForNode(nodeId) { id, reactionsJson ->
    SelectWithReactionsForNode(
      id,
      reactionsJson
    )
  }

  /**
   * Finds one message from a node whose timestamp falls within a given whole second.
   * nodeTimestampMs is used when present, otherwise timestampMs. For tsSec 5 the window is 5000 to
   * 5999 ms inclusive. LIMIT 1 returns an arbitrary one if several messages fall in that second.
   */
  public fun <T : Any> selectByNodeAndTimestampSec(
    nodeId: String,
    tsSec: Long,
    mapper: (
      id: String,
      channelId: String?,
      dmContactId: String?,
      nodeId: String,
      fromContactId: String,
      isOutgoing: Long,
      body: String,
      replyToId: String?,
      reactionsJson: String,
      timestampMs: Long,
      hops: Long?,
      rssi: Long?,
      snr: Double?,
      relayNodeId: String?,
      pathNodeIdsJson: String,
      repeatCount: Long,
      repeaterIdsJson: String,
      isRead: Long,
      sendState: String,
      lastRepeatTimestampMs: Long?,
      nodeTimestampMs: Long?,
      ackedAtMs: Long?,
      sendError: String?,
      hopStart: Long?,
      viaMqtt: Long,
      xeddsaSigned: Long,
      meshcoreScope: String?,
      toHexId: String?,
      replyReaction: String?,
      pathReceptionsJson: String,
      txAttempts: Long?,
  ) -> T,
  ): Query<T> = SelectByNodeAndTimestampSecQuery(nodeId, tsSec) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Same lookup, mapped to MessageEntity.
   */
  public fun selectByNodeAndTimestampSec(nodeId: String, tsSec: Long): Query<MessageEntity> =
      selectByNodeAndTimestampSec(nodeId, tsSec, ::MessageEntity)

  /**
   * For one sender, returns each channel they posted inbound messages to, with their latest post
   * time there. DM rows are left out by channelId IS NOT NULL.
   */
  public fun <T : Any> lastChannelPostsFromContact(
    fromContactId: String,
    mapper: (channelId: String, lastMs: Long?) -> T,
  ): Query<T> = LastChannelPostsFromContactQuery(fromContactId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)
    )
  }

  /**
   * Wraps each row as LastChannelPostsFromContact.
   */
  public fun lastChannelPostsFromContact(fromContactId: String): Query<LastChannelPostsFromContact>
      = lastChannelPostsFromContact(fromContactId) { channelId, lastMs ->
    LastChannelPostsFromContact(
      channelId,
      lastMs
    )
  }

  /**
   * Returns the newest inbound messages from one contact across channels and DMs alike, up to
   * limit rows.
   */
  public fun <T : Any> selectRecentFromContact(
    fromContactId: String,
    limit: Long,
    mapper: (
      id: String,
      channelId: String?,
      dmContactId: String?,
      nodeId: String,
      fromContactId: String,
      isOutgoing: Long,
      body: String,
      replyToId: String?,
      reactionsJson: String,
      timestampMs: Long,
      hops: Long?,
      rssi: Long?,
      snr: Double?,
      relayNodeId: String?,
      pathNodeIdsJson: String,
      repeatCount: Long,
      repeaterIdsJson: String,
      isRead: Long,
      sendState: String,
      lastRepeatTimestampMs: Long?,
      nodeTimestampMs: Long?,
      ackedAtMs: Long?,
      sendError: String?,
      hopStart: Long?,
      viaMqtt: Long,
      xeddsaSigned: Long,
      meshcoreScope: String?,
      toHexId: String?,
      replyReaction: String?,
      pathReceptionsJson: String,
      txAttempts: Long?,
  ) -> T,
  ): Query<T> = SelectRecentFromContactQuery(fromContactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Same query, mapped to MessageEntity.
   */
  public fun selectRecentFromContact(fromContactId: String, limit: Long): Query<MessageEntity> =
      selectRecentFromContact(fromContactId, limit, ::MessageEntity)

  /**
   * Like selectForChannel, but the caller sets the row cap. In SQLite a negative limit means no
   * cap, and 0 returns nothing.
   */
  public fun <T : Any> selectRecentForChannel(
    channelId: String?,
    limit: Long,
    mapper: (
      id: String,
      channelId: String?,
      dmContactId: String?,
      nodeId: String,
      fromContactId: String,
      isOutgoing: Long,
      body: String,
      replyToId: String?,
      reactionsJson: String,
      timestampMs: Long,
      hops: Long?,
      rssi: Long?,
      snr: Double?,
      relayNodeId: String?,
      pathNodeIdsJson: String,
      repeatCount: Long,
      repeaterIdsJson: String,
      isRead: Long,
      sendState: String,
      lastRepeatTimestampMs: Long?,
      nodeTimestampMs: Long?,
      ackedAtMs: Long?,
      sendError: String?,
      hopStart: Long?,
      viaMqtt: Long,
      xeddsaSigned: Long,
      meshcoreScope: String?,
      toHexId: String?,
      replyReaction: String?,
      pathReceptionsJson: String,
      txAttempts: Long?,
  ) -> T,
  ): Query<T> = SelectRecentForChannelQuery(channelId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Same query, mapped to MessageEntity.
   */
  public fun selectRecentForChannel(channelId: String?, limit: Long): Query<MessageEntity> =
      selectRecentForChannel(channelId, limit, ::MessageEntity)

  /**
   * Like selectForDm, but the caller sets the row cap. A null dmContactId matches rows whose
   * dmContactId IS NULL.
   */
  public fun <T : Any> selectRecentForDm(
    dmContactId: String?,
    limit: Long,
    mapper: (
      id: String,
      channelId: String?,
      dmContactId: String?,
      nodeId: String,
      fromContactId: String,
      isOutgoing: Long,
      body: String,
      replyToId: String?,
      reactionsJson: String,
      timestampMs: Long,
      hops: Long?,
      rssi: Long?,
      snr: Double?,
      relayNodeId: String?,
      pathNodeIdsJson: String,
      repeatCount: Long,
      repeaterIdsJson: String,
      isRead: Long,
      sendState: String,
      lastRepeatTimestampMs: Long?,
      nodeTimestampMs: Long?,
      ackedAtMs: Long?,
      sendError: String?,
      hopStart: Long?,
      viaMqtt: Long,
      xeddsaSigned: Long,
      meshcoreScope: String?,
      toHexId: String?,
      replyReaction: String?,
      pathReceptionsJson: String,
      txAttempts: Long?,
  ) -> T,
  ): Query<T> = SelectRecentForDmQuery(dmContactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Same query, mapped to MessageEntity.
   */
  public fun selectRecentForDm(dmContactId: String?, limit: Long): Query<MessageEntity> =
      selectRecentForDm(dmContactId, limit, ::MessageEntity)

  /**
   * Returns the newest messages of one node in both directions, up to limit rows, whether they are
   * channel or DM messages.
   */
  public fun <T : Any> selectRecentForNode(
    nodeId: String,
    limit: Long,
    mapper: (
      id: String,
      channelId: String?,
      dmContactId: String?,
      nodeId: String,
      fromContactId: String,
      isOutgoing: Long,
      body: String,
      replyToId: String?,
      reactionsJson: String,
      timestampMs: Long,
      hops: Long?,
      rssi: Long?,
      snr: Double?,
      relayNodeId: String?,
      pathNodeIdsJson: String,
      repeatCount: Long,
      repeaterIdsJson: String,
      isRead: Long,
      sendState: String,
      lastRepeatTimestampMs: Long?,
      nodeTimestampMs: Long?,
      ackedAtMs: Long?,
      sendError: String?,
      hopStart: Long?,
      viaMqtt: Long,
      xeddsaSigned: Long,
      meshcoreScope: String?,
      toHexId: String?,
      replyReaction: String?,
      pathReceptionsJson: String,
      txAttempts: Long?,
  ) -> T,
  ): Query<T> = SelectRecentForNodeQuery(nodeId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Same query, mapped to MessageEntity.
   */
  public fun selectRecentForNode(nodeId: String, limit: Long): Query<MessageEntity> =
      selectRecentForNode(nodeId, limit, ::MessageEntity)

  /**
   * Returns the newest timestampMs for a node. MAX over no rows still produces one row, so a node
   * with no messages yields a single result whose maxTs is null, not an empty result.
   */
  public fun <T : Any> latestTimestampForNode(nodeId: String, mapper: (maxTs: Long?) -> T):
      Query<T> = LatestTimestampForNodeQuery(nodeId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the value as LatestTimestampForNode.
   */
  public fun latestTimestampForNode(nodeId: String): Query<LatestTimestampForNode> =
      latestTimestampForNode(nodeId) { maxTs ->
    LatestTimestampForNode(
      maxTs
    )
  }

  /**
   * Returns replies to a message, oldest first, capped at the first 200. Passing null selects rows
   * whose replyToId IS NULL, which are the messages that reply to nothing.
   */
  public fun <T : Any> selectReplies(replyToId: String?, mapper: (
    id: String,
    channelId: String?,
    dmContactId: String?,
    nodeId: String,
    fromContactId: String,
    isOutgoing: Long,
    body: String,
    replyToId: String?,
    reactionsJson: String,
    timestampMs: Long,
    hops: Long?,
    rssi: Long?,
    snr: Double?,
    relayNodeId: String?,
    pathNodeIdsJson: String,
    repeatCount: Long,
    repeaterIdsJson: String,
    isRead: Long,
    sendState: String,
    lastRepeatTimestampMs: Long?,
    nodeTimestampMs: Long?,
    ackedAtMs: Long?,
    sendError: String?,
    hopStart: Long?,
    viaMqtt: Long,
    xeddsaSigned: Long,
    meshcoreScope: String?,
    toHexId: String?,
    replyReaction: String?,
    pathReceptionsJson: String,
    txAttempts: Long?,
  ) -> T): Query<T> = SelectRepliesQuery(replyToId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)!!,
      cursor.getLong(30)
    )
  }

  /**
   * Same query, mapped to MessageEntity.
   */
  public fun selectReplies(replyToId: String?): Query<MessageEntity> = selectReplies(replyToId,
      ::MessageEntity)

  /**
   * Gives one preview row per channel from its newest message. It uses the same max-timestamp join
   * as lastMessagePerDmContact, so when two messages share the newest time, SQLite keeps one of
   * them without a fixed choice.
   */
  public fun <T : Any> lastMessagePreviewByChannel(mapper: (
    channelId: String,
    body: String,
    fromContactId: String,
    isOutgoing: Long,
    sendState: String,
    timestampMs: Long,
  ) -> T): Query<T> = Query(-1_665_383_839, arrayOf("MessageEntity"), driver, "Message.sq",
      "lastMessagePreviewByChannel",
      """
      |SELECT m.channelId, m.body, m.fromContactId, m.isOutgoing, m.sendState, m.timestampMs
      |FROM MessageEntity m
      |INNER JOIN (
      |    SELECT channelId, MAX(timestampMs) AS maxTs
      |    FROM MessageEntity
      |    WHERE channelId IS NOT NULL
      |    GROUP BY channelId
      |) latest ON m.channelId = latest.channelId AND m.timestampMs = latest.maxTs
      |WHERE m.channelId IS NOT NULL
      |GROUP BY m.channelId
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * Wraps each row as LastMessagePreviewByChannel.
   */
  public fun lastMessagePreviewByChannel(): Query<LastMessagePreviewByChannel> =
      lastMessagePreviewByChannel { channelId, body, fromContactId, isOutgoing, sendState, timestampMs ->
    LastMessagePreviewByChannel(
      channelId,
      body,
      fromContactId,
      isOutgoing,
      sendState,
      timestampMs
    )
  }

  /**
   * Returns every message whose raw reactionsJson text contains token anywhere. This is a
   * substring test, so the token "ab" also matches text holding "abc". It scans the whole table,
   * not one conversation.
   */
  public fun <T : Any> selectReactionsJsonContaining(token: String, mapper: (id: String,
      reactionsJson: String) -> T): Query<T> = SelectReactionsJsonContainingQuery(token) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps each row as SelectReactionsJsonContaining.
   */
  public fun selectReactionsJsonContaining(token: String): Query<SelectReactionsJsonContaining> =
      selectReactionsJsonContaining(token) { id, reactionsJson ->
    SelectReactionsJsonContaining(
      id,
      reactionsJson
    )
  }

  /**
   * Re-points a single message, chosen by id, to another sender contact.
   */
  public fun updateFromContactId(fromContactId: String, id: String) {
    driver.execute(-217_708_428, """UPDATE MessageEntity SET fromContactId = ? WHERE id = ?""", 2) {
          bindString(0, fromContactId)
          bindString(1, id)
        }
    // Listeners are told after every call, even when the WHERE matched no row, so observing
    // queries may re-run without any change. The same holds for every write below.
    notifyQueries(-217_708_428) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Writes one full row. The values go into VALUES with no column list, so their order must match
   * the table's declared column order. Adding, removing or reordering a column means changing the
   * SQL, the binds and the cursor reads together.
   */
  public fun insert(
    id: String,
    channelId: String?,
    dmContactId: String?,
    nodeId: String,
    fromContactId: String,
    isOutgoing: Long,
    body: String,
    replyToId: String?,
    reactionsJson: String,
    timestampMs: Long,
    hops: Long?,
    rssi: Long?,
    snr: Double?,
    relayNodeId: String?,
    pathNodeIdsJson: String,
    repeatCount: Long,
    repeaterIdsJson: String,
    isRead: Long,
    sendState: String,
    lastRepeatTimestampMs: Long?,
    nodeTimestampMs: Long?,
    ackedAtMs: Long?,
    sendError: String?,
    hopStart: Long?,
    viaMqtt: Long,
    xeddsaSigned: Long,
    meshcoreScope: String?,
    toHexId: String?,
    replyReaction: String?,
    pathReceptionsJson: String,
    txAttempts: Long?,
  ) {
    // OR IGNORE means a row that breaks a uniqueness or other constraint is dropped without an
    // error. The caller cannot tell from this method whether anything was written, and an existing
    // row keeps its current values.
    driver.execute(567_180_621,
        """INSERT OR IGNORE INTO MessageEntity VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        31) {
          // Bind positions are 0-based, while the statement lists 31 question marks; index 30 is
          // the last.
          bindString(0, id)
          bindString(1, channelId)
          bindString(2, dmContactId)
          bindString(3, nodeId)
          bindString(4, fromContactId)
          // isOutgoing is stored as a Long, and other statements compare it with 0 and 1, so only
          // those two values fit their filters.
          bindLong(5, isOutgoing)
          bindString(6, body)
          bindString(7, replyToId)
          bindString(8, reactionsJson)
          bindLong(9, timestampMs)
          bindLong(10, hops)
          bindLong(11, rssi)
          bindDouble(12, snr)
          bindString(13, relayNodeId)
          bindString(14, pathNodeIdsJson)
          bindLong(15, repeatCount)
          bindString(16, repeaterIdsJson)
          // isRead also holds 0 or 1; unread counts test isRead = 0, so any other nonzero value is
          // treated as read there.
          bindLong(17, isRead)
          bindString(18, sendState)
          bindLong(19, lastRepeatTimestampMs)
          bindLong(20, nodeTimestampMs)
          bindLong(21, ackedAtMs)
          bindString(22, sendError)
          bindLong(23, hopStart)
          bindLong(24, viaMqtt)
          bindLong(25, xeddsaSigned)
          bindString(26, meshcoreScope)
          bindString(27, toHexId)
          bindString(28, replyReaction)
          bindString(29, pathReceptionsJson)
          bindLong(30, txAttempts)
        }
    // Runs even when OR IGNORE skipped the row.
    notifyQueries(567_180_621) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Marks one message read by id; running it again makes no further change.
   */
  public fun markRead(id: String) {
    driver.execute(-695_661_673, """UPDATE MessageEntity SET isRead = 1 WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-695_661_673) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Marks many messages read in one statement built from the collection's size.
   */
  public fun markReadBatch(id: Collection<String>) {
    // createArguments returns a parenthesised placeholder list sized to count; for three ids it is
    // (?, ?, ?).
    val idIndexes = createArguments(count = id.size)
    // The identifier is null because the SQL text changes with the number of ids.
    driver.execute(null, """UPDATE MessageEntity SET isRead = 1 WHERE id IN $idIndexes""",
        id.size) {
          // Each id is bound at its position in the collection's iteration order, matching the
          // placeholder at that place.
          id.forEachIndexed { index, _id ->
            bindString(index, _id)
          }
        }
    // The notify identifier is fixed even though the statement itself was run without one.
    notifyQueries(-1_579_056_669) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Marks every unread row of a channel read. The isRead = 0 test limits the write to rows that
   * actually change; a null channelId targets rows whose channelId IS NULL.
   */
  public fun markReadForChannel(channelId: String?) {
    driver.execute(null, """UPDATE MessageEntity SET isRead = 1 WHERE channelId ${ if (channelId == null) "IS" else "=" } ? AND isRead = 0""",
        1) {
          bindString(0, channelId)
        }
    notifyQueries(-1_926_767_887) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Changes a message's reply target and body. A null argument keeps the stored value through
   * coalesce, so this can never clear either field. For example, replyToId null with body "hi"
   * changes only the body.
   */
  public fun updateReplyAndBody(
    replyToId: String?,
    body: String?,
    id: String,
  ) {
    driver.execute(-2_097_294_900,
        """UPDATE MessageEntity SET replyToId = coalesce(?, replyToId), body = coalesce(?, body) WHERE id = ?""",
        3) {
          bindString(0, replyToId)
          bindString(1, body)
          bindString(2, id)
        }
    notifyQueries(-2_097_294_900) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Replaces a message's whole reaction JSON; the caller must pass the full merged text, because
   * nothing here merges it.
   */
  public fun updateReactions(reactionsJson: String, id: String) {
    driver.execute(1_272_189_069, """UPDATE MessageEntity SET reactionsJson = ? WHERE id = ?""", 2) {
          bindString(0, reactionsJson)
          bindString(1, id)
        }
    notifyQueries(1_272_189_069) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Sets xeddsaSigned to 1. No method in this class sets it back to 0.
   */
  public fun markSigned(id: String) {
    driver.execute(1_516_545_245, """UPDATE MessageEntity SET xeddsaSigned = 1 WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_516_545_245) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Overwrites the repeater list and repeat count together, leaving sendState and the other send
   * fields as they are.
   */
  public fun updateRelays(
    repeaterIdsJson: String,
    repeatCount: Long,
    id: String,
  ) {
    driver.execute(-1_876_003_393,
        """UPDATE MessageEntity SET repeaterIdsJson = ?, repeatCount = ? WHERE id = ?""", 3) {
          bindString(0, repeaterIdsJson)
          bindLong(1, repeatCount)
          bindString(2, id)
        }
    notifyQueries(-1_876_003_393) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Replaces the stored path reception JSON of one message as a whole.
   */
  public fun updatePathReceptions(pathReceptionsJson: String, id: String) {
    driver.execute(-1_213_404_602,
        """UPDATE MessageEntity SET pathReceptionsJson = ? WHERE id = ?""", 2) {
          bindString(0, pathReceptionsJson)
          bindString(1, id)
        }
    notifyQueries(-1_213_404_602) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Replaces the stored path node list of one message.
   */
  public fun updatePath(pathNodeIdsJson: String, id: String) {
    driver.execute(628_151_586, """UPDATE MessageEntity SET pathNodeIdsJson = ? WHERE id = ?""", 2) {
          bindString(0, pathNodeIdsJson)
          bindString(1, id)
        }
    notifyQueries(628_151_586) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Sets toHexId; passing null clears it.
   */
  public fun updateToHexId(toHexId: String?, id: String) {
    driver.execute(-293_361_218, """UPDATE MessageEntity SET toHexId = ? WHERE id = ?""", 2) {
          bindString(0, toHexId)
          bindString(1, id)
        }
    notifyQueries(-293_361_218) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Raises a message's txAttempts but never lowers it. For a stored 2, a new 3 is written and a
   * new 1 is ignored. A stored NULL is always replaced. A null argument only matches rows already
   * NULL, because comparing with NULL is never true.
   */
  public fun updateTxAttempts(txAttempts: Long?, id: String) {
    driver.execute(-1_623_182_041,
        """
        |UPDATE MessageEntity SET txAttempts = ?
        |WHERE id = ? AND (txAttempts IS NULL OR txAttempts < ?)
        """.trimMargin(), 3) {
          // The same value is bound twice: once as the new value, once for the less-than test.
          bindLong(0, txAttempts)
          bindString(1, id)
          bindLong(2, txAttempts)
        }
    notifyQueries(-1_623_182_041) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Writes meshcoreScope only when it differs. IS NOT treats NULL as a comparable value, so a
   * stored NULL with a new "x" updates, and a stored "x" with a new "x" does not.
   */
  public fun updateMeshcoreScope(meshcoreScope: String?, id: String) {
    driver.execute(-461_231_541,
        """
        |UPDATE MessageEntity SET meshcoreScope = ?
        |WHERE id = ? AND meshcoreScope IS NOT ?
        """.trimMargin(), 3) {
          bindString(0, meshcoreScope)
          bindString(1, id)
          // Bound again so the IS NOT test compares against the value being written.
          bindString(2, meshcoreScope)
        }
    notifyQueries(-461_231_541) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Moves every outgoing message of a node that is still in SENDING to FAILED with the given
   * error. Messages in any other state are left alone.
   */
  public fun failSendingForNode(sendError: String?, nodeId: String) {
    driver.execute(-446_220_029,
        """
        |UPDATE MessageEntity SET sendState = 'FAILED', sendError = ?
        |WHERE nodeId = ? AND isOutgoing = 1 AND sendState = 'SENDING'
        """.trimMargin(), 2) {
          bindString(0, sendError)
          bindString(1, nodeId)
        }
    notifyQueries(-446_220_029) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Overwrites send state, repeat data, last repeat time and error in one step. Null
   * lastRepeatTimestampMs or sendError clears those fields, while ackedAtMs is kept once set.
   */
  public fun updateSendState(
    sendState: String,
    repeatCount: Long,
    repeaterIdsJson: String,
    lastRepeatTimestampMs: Long?,
    ackedAtMs: Long?,
    sendError: String?,
    id: String,
  ) {
    driver.execute(-1_884_152_052,
        """
        |UPDATE MessageEntity
        |SET sendState = ?,
        |    repeatCount = ?,
        |    repeaterIdsJson = ?,
        |    lastRepeatTimestampMs = ?,
        |    -- COALESCE preserves the first non-null ackedAtMs the protocol records
        |    -- (channel: first repeat heard; DM: delivery confirmation), so later
        |    -- repeats don't overwrite it.
        |    ackedAtMs = COALESCE(ackedAtMs, ?),
        |    sendError = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          // The bind order follows the placeholders in the SET list, with id last for the WHERE
          // clause.
          bindString(0, sendState)
          bindLong(1, repeatCount)
          bindString(2, repeaterIdsJson)
          bindLong(3, lastRepeatTimestampMs)
          bindLong(4, ackedAtMs)
          bindString(5, sendError)
          bindString(6, id)
        }
    notifyQueries(-1_884_152_052) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Deletes all but the newest limit messages of a channel, ranked by timestampMs. With 250 rows
   * and limit 200, the 50 oldest go. Rows sharing the cutoff time are kept or dropped without a
   * fixed choice. A limit of 0 deletes all of them, and in SQLite a negative limit keeps all of
   * them.
   */
  public fun trimToLimit(channelId: String?, limit: Long) {
    // The identifier is null because the IS or = choice changes the SQL text.
    driver.execute(null,
        """
        |DELETE FROM MessageEntity
        |WHERE channelId ${ if (channelId == null) "IS" else "=" } ?
        |  AND id NOT IN (
        |    SELECT id FROM MessageEntity
        |    WHERE channelId ${ if (channelId == null) "IS" else "=" } ?
        |    ORDER BY timestampMs DESC
        |    LIMIT ?
        |  )
        """.trimMargin(), 3) {
          // The channel appears twice, in the outer WHERE and in the subquery, so it is bound to
          // both placeholders.
          bindString(0, channelId)
          bindString(1, channelId)
          bindLong(2, limit)
        }
    notifyQueries(340_819_306) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Same trimming as trimToLimit, applied to one DM thread by dmContactId.
   */
  public fun trimDmToLimit(dmContactId: String?, limit: Long) {
    driver.execute(null,
        """
        |DELETE FROM MessageEntity
        |WHERE dmContactId ${ if (dmContactId == null) "IS" else "=" } ?
        |  AND id NOT IN (
        |    SELECT id FROM MessageEntity
        |    WHERE dmContactId ${ if (dmContactId == null) "IS" else "=" } ?
        |    ORDER BY timestampMs DESC
        |    LIMIT ?
        |  )
        """.trimMargin(), 3) {
          // Bound twice for the outer filter and the subquery, as in trimToLimit.
          bindString(0, dmContactId)
          bindString(1, dmContactId)
          bindLong(2, limit)
        }
    notifyQueries(-574_924_255) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Deletes every message of a channel. A null channelId deletes every row whose channelId IS
   * NULL.
   */
  public fun deleteByChannel(channelId: String?) {
    driver.execute(null, """DELETE FROM MessageEntity WHERE channelId ${ if (channelId == null) "IS" else "=" } ?""",
        1) {
          bindString(0, channelId)
        }
    notifyQueries(-529_694_931) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Deletes every message whose nodeId matches, in channels and DMs alike.
   */
  public fun deleteByNode(nodeId: String) {
    driver.execute(-2_136_282_088, """DELETE FROM MessageEntity WHERE nodeId = ?""", 1) {
          bindString(0, nodeId)
        }
    notifyQueries(-2_136_282_088) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Deletes a DM thread. A null argument deletes every row whose dmContactId IS NULL.
   */
  public fun deleteByDmContact(dmContactId: String?) {
    driver.execute(null, """DELETE FROM MessageEntity WHERE dmContactId ${ if (dmContactId == null) "IS" else "=" } ?""",
        1) {
          bindString(0, dmContactId)
        }
    notifyQueries(-445_295_871) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Deletes messages where the contact is either the DM partner or the sender, so channel posts
   * from that contact go too.
   */
  public fun deleteByContact(contactId: String?) {
    // The one argument fills both placeholders, and the IS or = choice is applied to both
    // comparisons.
    driver.execute(null, """DELETE FROM MessageEntity WHERE dmContactId ${ if (contactId == null) "IS" else "=" } ? OR fromContactId ${ if (contactId == null) "IS" else "=" } ?""",
        2) {
          bindString(0, contactId)
          bindString(1, contactId)
        }
    notifyQueries(-317_118_902) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Deletes one message by id; replies pointing at it keep their replyToId.
   */
  public fun deleteById(id: String) {
    driver.execute(-1_606_690_639, """DELETE FROM MessageEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1_606_690_639) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Re-points a node's messages from one sender contact to another. Rows of that node with any
   * other fromContactId are untouched. For example, node n with senders a and b moved from a to c
   * changes only the rows from a.
   */
  public fun updateFromContactIdForNode(
    newContactId: String,
    nodeId: String,
    oldContactId: String,
  ) {
    driver.execute(275_973_975,
        """
        |UPDATE MessageEntity SET fromContactId = ?
        |WHERE nodeId = ? AND fromContactId = ?
        """.trimMargin(), 3) {
          bindString(0, newContactId)
          bindString(1, nodeId)
          bindString(2, oldContactId)
        }
    notifyQueries(275_973_975) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Renames a sender contact id on every row of every node.
   */
  public fun renameFromContactId(newId: String, oldId: String) {
    driver.execute(-916_131_809,
        """UPDATE MessageEntity SET fromContactId = ? WHERE fromContactId = ?""", 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(-916_131_809) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Moves a DM thread to another contact id; a null newId leaves those rows with no DM contact.
   */
  public fun renameDmContactId(newId: String?, oldId: String?) {
    driver.execute(null, """UPDATE MessageEntity SET dmContactId = ? WHERE dmContactId ${ if (oldId == null) "IS" else "=" } ?""",
        2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(-776_633_952) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Runs the same UPDATE text as updateReactions under its own identifier.
   */
  public fun updateReactionsJsonById(reactionsJson: String, id: String) {
    driver.execute(-1_232_035_705, """UPDATE MessageEntity SET reactionsJson = ? WHERE id = ?""", 2)
        {
          bindString(0, reactionsJson)
          bindString(1, id)
        }
    notifyQueries(-1_232_035_705) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Empties the table; listeners are then notified like any other write.
   */
  public fun deleteAll() {
    // No parameters are bound, so the count is 0 and no binder is given.
    driver.execute(502_359_266, """DELETE FROM MessageEntity""", 0)
    notifyQueries(502_359_266) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Marks every unread row of a DM thread read, in both directions. A null argument targets rows
   * whose dmContactId IS NULL.
   */
  public fun markReadForDm(dmContactId: String?) {
    driver.execute(null, """UPDATE MessageEntity SET isRead = 1 WHERE dmContactId ${ if (dmContactId == null) "IS" else "=" } ? AND isRead = 0""",
        1) {
          bindString(0, dmContactId)
        }
    notifyQueries(-1_574_948_389) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Marks every unread inbound message from one sender read, across channels and DMs.
   */
  public fun markReadFromContact(fromContactId: String) {
    driver.execute(-1_250_699_009,
        """UPDATE MessageEntity SET isRead = 1 WHERE fromContactId = ? AND isOutgoing = 0 AND isRead = 0""",
        1) {
          bindString(0, fromContactId)
        }
    notifyQueries(-1_250_699_009) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Sets the newest inbound message of a channel back to unread. If the channel has no inbound
   * message, the subquery yields NULL, id = NULL matches nothing, and nothing changes.
   */
  public fun markLatestInboundUnreadForChannel(channelId: String?) {
    driver.execute(null,
        """
        |UPDATE MessageEntity SET isRead = 0 WHERE id = (
        |    SELECT id FROM MessageEntity WHERE channelId ${ if (channelId == null) "IS" else "=" } ? AND isOutgoing = 0
        |    ORDER BY timestampMs DESC LIMIT 1
        |)
        """.trimMargin(), 1) {
          bindString(0, channelId)
        }
    notifyQueries(1_205_105_722) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * DM form of markLatestInboundUnreadForChannel; it does nothing when the thread has no inbound
   * message.
   */
  public fun markLatestInboundUnreadForDm(dmContactId: String?) {
    driver.execute(null,
        """
        |UPDATE MessageEntity SET isRead = 0 WHERE id = (
        |    SELECT id FROM MessageEntity WHERE dmContactId ${ if (dmContactId == null) "IS" else "=" } ? AND isOutgoing = 0
        |    ORDER BY timestampMs DESC LIMIT 1
        |)
        """.trimMargin(), 1) {
          bindString(0, dmContactId)
        }
    notifyQueries(1_372_139_250) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Holds the channel argument and builds the SQL each time it executes. The query's results
   * follow whatever rows exist at that moment.
   */
  private inner class SelectForChannelQuery<out T : Any>(
    public val channelId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on MessageEntity is what lets notifyQueries("MessageEntity") from the write
     * methods reach this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * The WHERE uses IS for a null channelId, because = NULL is never true in SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE channelId ${ if (channelId == null) "IS" else "=" } ? ORDER BY timestampMs DESC LIMIT 200""",
        mapper, 1) {
      bindString(0, channelId)
    }

    /**
     * The label names the statement in logs and debugging output.
     */
    override fun toString(): String = "Message.sq:selectForChannel"
  }

  private inner class SelectForDmQuery<out T : Any>(
    public val dmContactId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE dmContactId ${ if (dmContactId == null) "IS" else "=" } ? ORDER BY timestampMs DESC LIMIT 200""",
        mapper, 1) {
      bindString(0, dmContactId)
    }

    override fun toString(): String = "Message.sq:selectForDm"
  }

  /**
   * Its SQL never varies, so it is run with a fixed identifier, unlike the IS or = queries.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-732_268_670, """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Message.sq:selectById"
  }

  private inner class SelectTwinInConversationQuery<out T : Any>(
    public val channelId: String?,
    public val idSuffix: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * The suffix is taken after the first colon only. For "a:b:c" the compared part is "b:c".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity
        |WHERE channelId ${ if (channelId == null) "IS" else "=" } ? AND substr(id, instr(id, ':') + 1) = ?
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      // The channel fills the first placeholder and the suffix the second, in the order they
      // appear in the SQL.
      bindString(0, channelId)
      bindString(1, idSuffix)
    }

    override fun toString(): String = "Message.sq:selectTwinInConversation"
  }

  private inner class CountUnreadForChannelQuery<out T : Any>(
    public val channelId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * COUNT returns one row even when nothing matches, so callers always get a number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT count(*) FROM MessageEntity WHERE channelId ${ if (channelId == null) "IS" else "=" } ? AND isRead = 0""",
        mapper, 1) {
      bindString(0, channelId)
    }

    override fun toString(): String = "Message.sq:countUnreadForChannel"
  }

  private inner class UnreadDmCountForNodesQuery<out T : Any>(
    public val nodeId: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * The placeholder list is built inside execute, so each run reflects the collection's size at
     * that moment.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val nodeIdIndexes = createArguments(count = nodeId.size)
      return driver.executeQuery(null,
          """
          |SELECT COUNT(*) FROM MessageEntity
          |WHERE isRead = 0 AND isOutgoing = 0 AND dmContactId IS NOT NULL
          |AND nodeId IN $nodeIdIndexes
          """.trimMargin(), mapper, nodeId.size) {
            // Each node id is bound at its position, matching the placeholder at that place.
            nodeId.forEachIndexed { index, nodeId_ ->
              bindString(index, nodeId_)
            }
          }
    }

    override fun toString(): String = "Message.sq:unreadDmCountForNodes"
  }

  private inner class SelectReactionsJsonContainingQuery<out T : Any>(
    public val token: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * INSTR returns the 1-based position of the token, or 0 when it is absent, so > 0 means
     * "contains".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_622_903_312,
        """SELECT id, reactionsJson FROM MessageEntity WHERE INSTR(reactionsJson, ?) > 0""", mapper,
        1) {
      bindString(0, token)
    }

    override fun toString(): String = "Message.sq:selectReactionsJsonContaining"
  }

  private inner class SelectRecentForChannelQuery<out T : Any>(
    public val channelId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * Same column list as selectForChannel, with the LIMIT bound from the caller's value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE channelId ${ if (channelId == null) "IS" else "=" } ? ORDER BY timestampMs DESC LIMIT ?""",
        mapper, 2) {
      bindString(0, channelId)
      // limit is bound as the second parameter, after the channel.
      bindLong(1, limit)
    }

    override fun toString(): String = "Message.sq:selectRecentForChannel"
  }

  private inner class SelectRecentForDmQuery<out T : Any>(
    public val dmContactId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * Same column list as selectForDm, with the caller's LIMIT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE dmContactId ${ if (dmContactId == null) "IS" else "=" } ? ORDER BY timestampMs DESC LIMIT ?""",
        mapper, 2) {
      bindString(0, dmContactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Message.sq:selectRecentForDm"
  }

  private inner class SelectRepliesQuery<out T : Any>(
    public val replyToId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * Unlike the other lists, this sorts ascending, so the 200 kept are the oldest replies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE replyToId ${ if (replyToId == null) "IS" else "=" } ? ORDER BY timestampMs ASC LIMIT 200""",
        mapper, 1) {
      bindString(0, replyToId)
    }

    override fun toString(): String = "Message.sq:selectReplies"
  }

  private inner class SelectWithReactionsForNodeQuery<out T : Any>(
    public val nodeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * The '[]' test is a plain text comparison; only that exact text counts as empty.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-736_892_873,
        """
        |SELECT id, reactionsJson FROM MessageEntity
        |WHERE nodeId = ? AND reactionsJson != '[]'
        """.trimMargin(), mapper, 1) {
      bindString(0, nodeId)
    }

    override fun toString(): String = "Message.sq:selectWithReactionsForNode"
  }

  private inner class LatestTimestampForNodeQuery<out T : Any>(
    public val nodeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * Returns one row even for an unknown node, holding NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(83_575_984,
        """SELECT MAX(timestampMs) FROM MessageEntity WHERE nodeId = ?""", mapper, 1) {
      bindString(0, nodeId)
    }

    override fun toString(): String = "Message.sq:latestTimestampForNode"
  }

  private inner class SelectByNodeAndTimestampSecQuery<out T : Any>(
    public val nodeId: String,
    public val tsSec: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * tsSec is bound twice, for the lower and upper bounds of the one-second window.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(911_807_721,
        """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE nodeId = ? AND COALESCE(nodeTimestampMs, timestampMs) >= ? * 1000 AND COALESCE(nodeTimestampMs, timestampMs) < (? + 1) * 1000 LIMIT 1""",
        mapper, 3) {
      bindString(0, nodeId)
      bindLong(1, tsSec)
      bindLong(2, tsSec)
    }

    override fun toString(): String = "Message.sq:selectByNodeAndTimestampSec"
  }

  private inner class SelectRecentFromContactQuery<out T : Any>(
    public val fromContactId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * Only inbound rows are read; the caller's own messages never appear.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_596_153_355,
        """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE fromContactId = ? AND isOutgoing = 0 ORDER BY timestampMs DESC LIMIT ?""",
        mapper, 2) {
      bindString(0, fromContactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Message.sq:selectRecentFromContact"
  }

  private inner class SelectRecentForNodeQuery<out T : Any>(
    public val nodeId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * Reads rows in both directions, newest first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(97_759_712,
        """SELECT MessageEntity.id, MessageEntity.channelId, MessageEntity.dmContactId, MessageEntity.nodeId, MessageEntity.fromContactId, MessageEntity.isOutgoing, MessageEntity.body, MessageEntity.replyToId, MessageEntity.reactionsJson, MessageEntity.timestampMs, MessageEntity.hops, MessageEntity.rssi, MessageEntity.snr, MessageEntity.relayNodeId, MessageEntity.pathNodeIdsJson, MessageEntity.repeatCount, MessageEntity.repeaterIdsJson, MessageEntity.isRead, MessageEntity.sendState, MessageEntity.lastRepeatTimestampMs, MessageEntity.nodeTimestampMs, MessageEntity.ackedAtMs, MessageEntity.sendError, MessageEntity.hopStart, MessageEntity.viaMqtt, MessageEntity.xeddsaSigned, MessageEntity.meshcoreScope, MessageEntity.toHexId, MessageEntity.replyReaction, MessageEntity.pathReceptionsJson, MessageEntity.txAttempts FROM MessageEntity WHERE nodeId = ? ORDER BY timestampMs DESC LIMIT ?""",
        mapper, 2) {
      bindString(0, nodeId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Message.sq:selectRecentForNode"
  }

  private inner class LastChannelPostsFromContactQuery<out T : Any>(
    public val fromContactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * Grouping by channel gives one row per channel with that sender's latest post there.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(739_814_620, """
        |SELECT channelId, MAX(timestampMs) AS lastMs FROM MessageEntity
        |WHERE fromContactId = ? AND isOutgoing = 0 AND channelId IS NOT NULL
        |GROUP BY channelId
        """.trimMargin(), mapper, 1) {
      bindString(0, fromContactId)
    }

    override fun toString(): String = "Message.sq:lastChannelPostsFromContact"
  }

  private inner class MeshCorePathsForNetworkQuery<out T : Any>(
    public val networkId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on NodeEntity too, because a change to a node's networkId changes which rows this
     * query returns.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", "NodeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", "NodeEntity", listener = listener)
    }

    /**
     * Inner join: messages whose nodeId has no NodeEntity row are left out.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT m.pathNodeIdsJson, m.timestampMs
        |FROM MessageEntity m
        |JOIN NodeEntity n ON n.id = m.nodeId
        |WHERE n.networkId ${ if (networkId == null) "IS" else "=" } ? AND m.isOutgoing = 0 AND m.pathNodeIdsJson != '[]'
        |ORDER BY m.timestampMs DESC LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, networkId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Message.sq:meshCorePathsForNetwork"
  }

  private inner class MeshCorePathsForContactQuery<out T : Any>(
    public val contactId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", listener = listener)
    }

    /**
     * No join, so it listens only to MessageEntity.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_031_900_101, """
        |SELECT m.pathNodeIdsJson, m.timestampMs
        |FROM MessageEntity m
        |WHERE m.fromContactId = ? AND m.isOutgoing = 0 AND m.pathNodeIdsJson != '[]'
        |ORDER BY m.timestampMs DESC LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Message.sq:meshCorePathsForContact"
  }

  private inner class OrphanDmThreadQuery<out T : Any>(
    public val contactId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on all three tables, because adding a ContactEntity row makes this query's row
     * disappear.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MessageEntity", "NodeEntity", "ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MessageEntity", "NodeEntity", "ContactEntity", listener = listener)
    }

    /**
     * The contact argument is used both to select the thread and in the NOT EXISTS test against
     * ContactEntity.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT m.dmContactId AS contactId,
        |    MAX(n.protocol) AS protocol,
        |    MAX(m.toHexId) AS toHexId,
        |    MIN(m.timestampMs) AS firstMessageMs,
        |    MAX(m.timestampMs) AS lastMessageMs
        |FROM MessageEntity m
        |LEFT JOIN NodeEntity n ON n.id = m.nodeId
        |WHERE m.dmContactId ${ if (contactId == null) "IS" else "=" } ?
        |  AND NOT EXISTS (SELECT 1 FROM ContactEntity c WHERE c.id ${ if (contactId == null) "IS" else "=" } ?)
        |GROUP BY m.dmContactId
        """.trimMargin(), mapper, 2) {
      // Both placeholders take the same contactId; the IS or = choice applies to each comparison.
      bindString(0, contactId)
      bindString(1, contactId)
    }

    override fun toString(): String = "Message.sq:orphanDmThread"
  }
}
