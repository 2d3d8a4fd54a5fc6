/*
 * Wraps SQL over NetworkEntity and the tables keyed by a network id as Kotlin calls on a
 * SqlDriver. Each select has a generic form that reads a cursor by position and passes the columns
 * to a caller-supplied mapper, plus a convenience form that builds a row object from them. Every
 * write runs a statement and then notifies listeners of the tables it touches, so live Query
 * objects watching those tables run again. The duplicate-group selects, the exact-tuple selects,
 * and the reassign and delete calls together find networks with matching radio settings and move
 * node, presence and channel-keyed rows from one network id to another.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Keeps no state of its own besides the driver handed to TransacterImpl. Each write below runs as
 * its own statement unless a caller groups several inside a transaction from that base class.
 */
public class NetworkQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every network, oldest first by createdAtMs. Columns are read by index 0 to 15 in
   * SELECT order, so the mapper's parameter order must match it. The !! reads assume those columns
   * are never NULL and throw if one is. The Query listens on NetworkEntity only.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    protocol: String,
    name: String,
    color: Long?,
    bandwidth: Long?,
    spreadFactor: Long?,
    frequency: Long?,
    frequencySlot: Long?,
    region: Long?,
    publicChannelName: String,
    publicChannelPsk: ByteArray?,
    publicChannelSlotIndex: Long,
    createdAtMs: Long,
    community: String,
    keepSeparate: Long,
    baud: Long?,
  ) -> T): Query<T> = Query(964740394, arrayOf("NetworkEntity"), driver, "Network.sq", "selectAll", """
  |SELECT NetworkEntity.id, NetworkEntity.protocol, NetworkEntity.name, NetworkEntity.color, NetworkEntity.bandwidth, NetworkEntity.spreadFactor, NetworkEntity.frequency, NetworkEntity.frequencySlot, NetworkEntity.region, NetworkEntity.publicChannelName, NetworkEntity.publicChannelPsk, NetworkEntity.publicChannelSlotIndex, NetworkEntity.createdAtMs, NetworkEntity.community, NetworkEntity.keepSeparate, NetworkEntity.baud FROM NetworkEntity ORDER BY createdAtMs
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getBytes(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)
    )
  }

  /**
   * Builds NetworkEntity by passing the sixteen values through in the same order. A column added
   * to the SELECT must also be added to the cursor reads and to this constructor call.
   */
  public fun selectAll(): Query<NetworkEntity> = selectAll { id, protocol, name, color, bandwidth,
      spreadFactor, frequency, frequencySlot, region, publicChannelName, publicChannelPsk,
      publicChannelSlotIndex, createdAtMs, community, keepSeparate, baud ->
    NetworkEntity(
      id,
      protocol,
      name,
      color,
      bandwidth,
      spreadFactor,
      frequency,
      frequencySlot,
      region,
      publicChannelName,
      publicChannelPsk,
      publicChannelSlotIndex,
      createdAtMs,
      community,
      keepSeparate,
      baud
    )
  }

  /**
   * Uses the same columns and order as selectAll, restricted to rows whose protocol equals the
   * argument by a plain equality on the stored string.
   */
  public fun <T : Any> selectByProtocol(protocol: String, mapper: (
    id: String,
    protocol: String,
    name: String,
    color: Long?,
    bandwidth: Long?,
    spreadFactor: Long?,
    frequency: Long?,
    frequencySlot: Long?,
    region: Long?,
    publicChannelName: String,
    publicChannelPsk: ByteArray?,
    publicChannelSlotIndex: Long,
    createdAtMs: Long,
    community: String,
    keepSeparate: Long,
    baud: Long?,
  ) -> T): Query<T> = SelectByProtocolQuery(protocol) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getBytes(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)
    )
  }

  /**
   * The lambda's protocol_ is the row's value, renamed so it does not shadow the function
   * argument; with = matching, the two are equal anyway.
   */
  public fun selectByProtocol(protocol: String): Query<NetworkEntity> = selectByProtocol(protocol) {
      id, protocol_, name, color, bandwidth, spreadFactor, frequency, frequencySlot, region,
      publicChannelName, publicChannelPsk, publicChannelSlotIndex, createdAtMs, community,
      keepSeparate, baud ->
    NetworkEntity(
      id,
      protocol_,
      name,
      color,
      bandwidth,
      spreadFactor,
      frequency,
      frequencySlot,
      region,
      publicChannelName,
      publicChannelPsk,
      publicChannelSlotIndex,
      createdAtMs,
      community,
      keepSeparate,
      baud
    )
  }

  /**
   * Looks up one network by id. The result is empty when no row has that id.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    protocol: String,
    name: String,
    color: Long?,
    bandwidth: Long?,
    spreadFactor: Long?,
    frequency: Long?,
    frequencySlot: Long?,
    region: Long?,
    publicChannelName: String,
    publicChannelPsk: ByteArray?,
    publicChannelSlotIndex: Long,
    createdAtMs: Long,
    community: String,
    keepSeparate: Long,
    baud: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getBytes(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)
    )
  }

  /**
   * id_ is the row's id, named apart from the argument it was matched against.
   */
  public fun selectById(id: String): Query<NetworkEntity> = selectById(id) { id_, protocol,
      name, color, bandwidth, spreadFactor, frequency, frequencySlot, region, publicChannelName,
      publicChannelPsk, publicChannelSlotIndex, createdAtMs, community, keepSeparate, baud ->
    NetworkEntity(
      id_,
      protocol,
      name,
      color,
      bandwidth,
      spreadFactor,
      frequency,
      frequencySlot,
      region,
      publicChannelName,
      publicChannelPsk,
      publicChannelSlotIndex,
      createdAtMs,
      community,
      keepSeparate,
      baud
    )
  }

  /**
   * Finds rows of one fixed protocol whose frequency is still unset but whose slot, region and
   * bandwidth are all present. The WHERE clause excludes NULL in those three columns, so their
   * cursor reads use !! and the mapper types them as non-null Long. Frequency stays nullable in
   * the signature even though every returned row has it NULL.
   */
  public fun <T : Any> selectNeedingFrequencyResolution(mapper: (
    id: String,
    protocol: String,
    name: String,
    color: Long?,
    bandwidth: Long,
    spreadFactor: Long?,
    frequency: Long?,
    frequencySlot: Long,
    region: Long,
    publicChannelName: String,
    publicChannelPsk: ByteArray?,
    publicChannelSlotIndex: Long,
    createdAtMs: Long,
    community: String,
    keepSeparate: Long,
    baud: Long?,
  ) -> T): Query<T> = Query(1102579283, arrayOf("NetworkEntity"), driver, "Network.sq",
      "selectNeedingFrequencyResolution", """
  |SELECT NetworkEntity.id, NetworkEntity.protocol, NetworkEntity.name, NetworkEntity.color, NetworkEntity.bandwidth, NetworkEntity.spreadFactor, NetworkEntity.frequency, NetworkEntity.frequencySlot, NetworkEntity.region, NetworkEntity.publicChannelName, NetworkEntity.publicChannelPsk, NetworkEntity.publicChannelSlotIndex, NetworkEntity.createdAtMs, NetworkEntity.community, NetworkEntity.keepSeparate, NetworkEntity.baud FROM NetworkEntity
  |WHERE protocol = 'MESHTASTIC'
  |  AND frequency IS NULL
  |  AND frequencySlot IS NOT NULL
  |  AND region IS NOT NULL
  |  AND bandwidth IS NOT NULL
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getBytes(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)
    )
  }

  /**
   * Returns SelectNeedingFrequencyResolution rather than NetworkEntity because bandwidth,
   * frequencySlot and region are non-null here. Once setResolvedFrequency writes a frequency for a
   * row, that row stops matching, and the listening Query runs again without it.
   */
  public fun selectNeedingFrequencyResolution(): Query<SelectNeedingFrequencyResolution> =
      selectNeedingFrequencyResolution { id, protocol, name, color, bandwidth, spreadFactor,
      frequency, frequencySlot, region, publicChannelName, publicChannelPsk, publicChannelSlotIndex,
      createdAtMs, community, keepSeparate, baud ->
    SelectNeedingFrequencyResolution(
      id,
      protocol,
      name,
      color,
      bandwidth,
      spreadFactor,
      frequency,
      frequencySlot,
      region,
      publicChannelName,
      publicChannelPsk,
      publicChannelSlotIndex,
      createdAtMs,
      community,
      keepSeparate,
      baud
    )
  }

  /**
   * Reports each (protocol, bandwidth, spreadFactor, frequency) combination shared by at least two
   * networks. Before grouping, it drops rows with any of those three numbers NULL and rows whose
   * keepSeparate is not 0. Example: three rows with an equal tuple where one has keepSeparate = 1
   * give one group with cnt 2; if two had it set, only one row would remain and no group would
   * appear.
   */
  public fun <T : Any> selectDuplicateGroups(mapper: (
    protocol: String,
    bandwidth: Long,
    spreadFactor: Long,
    frequency: Long,
    cnt: Long,
  ) -> T): Query<T> = Query(251602120, arrayOf("NetworkEntity"), driver, "Network.sq",
      "selectDuplicateGroups", """
  |SELECT protocol, bandwidth, spreadFactor, frequency, COUNT(*) AS cnt
  |FROM NetworkEntity
  |WHERE bandwidth IS NOT NULL
  |  AND spreadFactor IS NOT NULL
  |  AND frequency IS NOT NULL
  |  AND keepSeparate = 0
  |GROUP BY protocol, bandwidth, spreadFactor, frequency
  |HAVING COUNT(*) > 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Each group's four fields can be handed to selectByExactTuple. That query applies the same
   * keepSeparate = 0 filter, so, barring writes in between, it returns the cnt members, oldest
   * first.
   */
  public fun selectDuplicateGroups(): Query<SelectDuplicateGroups> = selectDuplicateGroups { protocol,
      bandwidth, spreadFactor, frequency, cnt ->
    SelectDuplicateGroups(
      protocol,
      bandwidth,
      spreadFactor,
      frequency,
      cnt
    )
  }

  /**
   * Lists the non-separated networks matching a protocol and three radio values, oldest first.
   * Each nullable argument switches its comparison between = and IS in SelectByExactTupleQuery, so
   * passing null finds rows where that column is NULL instead of matching nothing.
   */
  public fun <T : Any> selectByExactTuple(
    protocol: String,
    bandwidth: Long?,
    spreadFactor: Long?,
    frequency: Long?,
    mapper: (
      id: String,
      protocol: String,
      name: String,
      color: Long?,
      bandwidth: Long?,
      spreadFactor: Long?,
      frequency: Long?,
      frequencySlot: Long?,
      region: Long?,
      publicChannelName: String,
      publicChannelPsk: ByteArray?,
      publicChannelSlotIndex: Long,
      createdAtMs: Long,
      community: String,
      keepSeparate: Long,
      baud: Long?,
    ) -> T,
  ): Query<T> = SelectByExactTupleQuery(protocol, bandwidth, spreadFactor, frequency) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getBytes(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)
    )
  }

  /**
   * The trailing underscores keep the row's values apart from the same-named arguments. For
   * protocol and for any non-null argument, the row value equals the argument.
   */
  public fun selectByExactTuple(
    protocol: String,
    bandwidth: Long?,
    spreadFactor: Long?,
    frequency: Long?,
  ): Query<NetworkEntity> = selectByExactTuple(protocol, bandwidth, spreadFactor, frequency) { id,
      protocol_, name, color, bandwidth_, spreadFactor_, frequency_, frequencySlot, region,
      publicChannelName, publicChannelPsk, publicChannelSlotIndex, createdAtMs, community,
      keepSeparate, baud ->
    NetworkEntity(
      id,
      protocol_,
      name,
      color,
      bandwidth_,
      spreadFactor_,
      frequency_,
      frequencySlot,
      region,
      publicChannelName,
      publicChannelPsk,
      publicChannelSlotIndex,
      createdAtMs,
      community,
      keepSeparate,
      baud
    )
  }

  /**
   * Does the same grouping for APRS rows, keyed on frequency and baud instead of bandwidth and
   * spreadFactor. A NULL frequency or baud, or a nonzero keepSeparate, rules a row out, and each
   * group returned has cnt of 2 or more.
   */
  public fun <T : Any> selectAprsDuplicateGroups(mapper: (
    frequency: Long,
    baud: Long,
    cnt: Long,
  ) -> T): Query<T> = Query(1368076152, arrayOf("NetworkEntity"), driver, "Network.sq",
      "selectAprsDuplicateGroups", """
  |SELECT frequency, baud, COUNT(*) AS cnt
  |FROM NetworkEntity
  |WHERE protocol = 'APRS'
  |  AND frequency IS NOT NULL
  |  AND baud IS NOT NULL
  |  AND keepSeparate = 0
  |GROUP BY frequency, baud
  |HAVING COUNT(*) > 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Pairs with selectAprsByExactTuple, which takes the same two values and also filters on
   * protocol 'APRS' and keepSeparate = 0.
   */
  public fun selectAprsDuplicateGroups(): Query<SelectAprsDuplicateGroups> =
      selectAprsDuplicateGroups { frequency, baud, cnt ->
    SelectAprsDuplicateGroups(
      frequency,
      baud,
      cnt
    )
  }

  /**
   * Lists APRS networks with the given frequency and baud, oldest first. A null argument matches
   * rows whose column is NULL.
   */
  public fun <T : Any> selectAprsByExactTuple(
    frequency: Long?,
    baud: Long?,
    mapper: (
      id: String,
      protocol: String,
      name: String,
      color: Long?,
      bandwidth: Long?,
      spreadFactor: Long?,
      frequency: Long?,
      frequencySlot: Long?,
      region: Long?,
      publicChannelName: String,
      publicChannelPsk: ByteArray?,
      publicChannelSlotIndex: Long,
      createdAtMs: Long,
      community: String,
      keepSeparate: Long,
      baud: Long?,
    ) -> T,
  ): Query<T> = SelectAprsByExactTupleQuery(frequency, baud) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getBytes(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)
    )
  }

  /**
   * frequency_ and baud_ are the row's values, renamed to avoid shadowing the arguments.
   */
  public fun selectAprsByExactTuple(frequency: Long?, baud: Long?): Query<NetworkEntity> =
      selectAprsByExactTuple(frequency, baud) { id, protocol, name, color, bandwidth, spreadFactor,
      frequency_, frequencySlot, region, publicChannelName, publicChannelPsk, publicChannelSlotIndex,
      createdAtMs, community, keepSeparate, baud_ ->
    NetworkEntity(
      id,
      protocol,
      name,
      color,
      bandwidth,
      spreadFactor,
      frequency_,
      frequencySlot,
      region,
      publicChannelName,
      publicChannelPsk,
      publicChannelSlotIndex,
      createdAtMs,
      community,
      keepSeparate,
      baud_
    )
  }

  /**
   * Writes a full row, inserting or replacing. The statement uses positional VALUES without a
   * column list, so the parameters map one-to-one onto the sixteen table columns in declaration
   * order.
   */
  public fun upsert(
    id: String,
    protocol: String,
    name: String,
    color: Long?,
    bandwidth: Long?,
    spreadFactor: Long?,
    frequency: Long?,
    frequencySlot: Long?,
    region: Long?,
    publicChannelName: String,
    publicChannelPsk: ByteArray?,
    publicChannelSlotIndex: Long,
    createdAtMs: Long,
    community: String,
    keepSeparate: Long,
    baud: Long?,
  ) {
    // INSERT OR REPLACE deletes any row that conflicts on a unique key and inserts the new one.
    // Every column is therefore overwritten, createdAtMs and keepSeparate included, so a caller
    // that means to keep old values must pass them back in.
    driver.execute(1166666026, """INSERT OR REPLACE INTO NetworkEntity VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 16) {
      bindString(0, id)
      bindString(1, protocol)
      bindString(2, name)
      // bindLong with a null value stores NULL; the other nullable binds below behave the same
      // way.
      bindLong(3, color)
      bindLong(4, bandwidth)
      bindLong(5, spreadFactor)
      bindLong(6, frequency)
      bindLong(7, frequencySlot)
      bindLong(8, region)
      bindString(9, publicChannelName)
      // publicChannelPsk is stored as a blob, or as NULL when absent.
      bindBytes(10, publicChannelPsk)
      bindLong(11, publicChannelSlotIndex)
      bindLong(12, createdAtMs)
      bindString(13, community)
      bindLong(14, keepSeparate)
      bindLong(15, baud)
    }
    // Wakes every Query listening on NetworkEntity, which includes all the selects above, so they
    // run again against the new row.
    notifyQueries(1166666026) { emit ->
      emit("NetworkEntity")
    }
  }

  /**
   * Any nonzero keepSeparate removes the row from both duplicate-group queries and both
   * exact-tuple queries, since all four test keepSeparate = 0. Setting it back to 0 makes the row
   * eligible again. An unknown id updates nothing but still notifies.
   */
  public fun setKeepSeparate(keepSeparate: Long, id: String) {
    driver.execute(-564509265, """UPDATE NetworkEntity SET keepSeparate = ? WHERE id = ?""", 2) {
      bindLong(0, keepSeparate)
      bindString(1, id)
    }
    notifyQueries(-564509265) { emit ->
      emit("NetworkEntity")
    }
  }

  /**
   * Changes only the three public-channel columns of one network. Unlike upsert, it leaves radio
   * settings and createdAtMs untouched.
   */
  public fun setPublicChannel(
    publicChannelName: String,
    publicChannelPsk: ByteArray?,
    publicChannelSlotIndex: Long,
    id: String,
  ) {
    driver.execute(762511187, """
        |UPDATE NetworkEntity
        |SET publicChannelName = ?,
        |    publicChannelPsk = ?,
        |    publicChannelSlotIndex = ?
        |WHERE id = ?
        """.trimMargin(), 4) {
      // Bind indexes follow the placeholders in the SQL: name, key, slot index, and then id last
      // for the WHERE clause.
      bindString(0, publicChannelName)
      bindBytes(1, publicChannelPsk)
      bindLong(2, publicChannelSlotIndex)
      bindString(3, id)
    }
    notifyQueries(762511187) { emit ->
      emit("NetworkEntity")
    }
  }

  /**
   * Changes only the slot index and keeps the channel name and key as they are.
   */
  public fun setPublicChannelSlotIndex(publicChannelSlotIndex: Long, id: String) {
    driver.execute(-847738015, """
        |UPDATE NetworkEntity
        |SET publicChannelSlotIndex = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
      bindLong(0, publicChannelSlotIndex)
      bindString(1, id)
    }
    notifyQueries(-847738015) { emit ->
      emit("NetworkEntity")
    }
  }

  /**
   * Passing null clears the frequency. A row of the fixed protocol with slot, region and bandwidth
   * set then goes back into selectNeedingFrequencyResolution.
   */
  public fun setResolvedFrequency(frequency: Long?, id: String) {
    driver.execute(-534892355, """UPDATE NetworkEntity SET frequency = ? WHERE id = ?""", 2) {
      bindLong(0, frequency)
      bindString(1, id)
    }
    notifyQueries(-534892355) { emit ->
      emit("NetworkEntity")
    }
  }

  /**
   * Moves every node from one network id to another. A null newNetworkId sets the nodes' networkId
   * to NULL, and a null oldNetworkId selects nodes whose networkId is NULL.
   */
  public fun reassignNodeNetwork(newNetworkId: String?, oldNetworkId: String?) {
    // The SQL depends on whether oldNetworkId is null because networkId = NULL is never true in
    // SQL, while IS NULL matches. With a non-null value, IS and = behave alike, so only the null
    // case needs IS.
    val statement = if (oldNetworkId == null) {
      """UPDATE NodeEntity SET networkId = ? WHERE networkId IS ?"""
    } else {
      "UPDATE NodeEntity SET networkId = ? WHERE networkId = ?"
    }
    // No statement identifier is passed, since the text varies between two forms.
    driver.execute(null, statement, 2) {
      bindString(0, newNetworkId)
      bindString(1, oldNetworkId)
    }
    // Only NodeEntity listeners are notified.
    notifyQueries(1716741999) { emit ->
      emit("NodeEntity")
    }
  }

  /**
   * Delete presence rows under [oldNetworkId] for any contact that also has
   * presence under [newNetworkId].
   */
  public fun deletePresenceConflictingWithReassignment(oldNetworkId: String, newNetworkId: String) {
    // Run this before reassignPresenceNetwork. Once presence rows have moved, none remain under
    // the old id, so this delete would match nothing and the move would carry a second row for the
    // same contact onto the new network. Example: contact C has rows under A and B; merging A into
    // B deletes C's A row here, and the move then leaves C with just its B row.
    driver.execute(-1496020331, """
        |DELETE FROM ContactNetworkPresenceEntity
        |WHERE networkId = ?
        |  AND contactId IN (
        |    SELECT contactId FROM ContactNetworkPresenceEntity
        |    WHERE networkId = ?
        |  )
        """.trimMargin(), 2) {
      // The first placeholder is the network whose rows are removed, and the second is the one
      // whose contacts are looked up. Swapping them would delete the surviving network's rows
      // instead.
      bindString(0, oldNetworkId)
      bindString(1, newNetworkId)
    }
    notifyQueries(-1496020331) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Moves all presence rows from the old network id to the new one. Arguments come new then old,
   * matching the placeholders, unlike deletePresenceConflictingWithReassignment, which takes old
   * first.
   */
  public fun reassignPresenceNetwork(newNetworkId: String, oldNetworkId: String) {
    driver.execute(1401476310, """UPDATE ContactNetworkPresenceEntity SET networkId = ? WHERE networkId = ?""", 2) {
      bindString(0, newNetworkId)
      bindString(1, oldNetworkId)
    }
    notifyQueries(1401476310) { emit ->
      emit("ContactNetworkPresenceEntity")
    }
  }

  /**
   * Rewrite the `nc:<networkId>:` prefix of every MessageEntity channelId
   * that carried [oldNetworkId] to use [newNetworkId].
   */
  public fun reassignMessageChannelKeys(newNetworkId: String, oldNetworkId: String) {
    // Example: with old "a1", new "b22" and channelId "nc:a1:x", length('nc:a1:') is 6 and substr
    // from 7 gives "x", so the result is "nc:b22:x". Only ids starting with the old prefix change,
    // and the new prefix may differ in length from the old one.
    driver.execute(1298529293, """
        |UPDATE MessageEntity
        |SET channelId = 'nc:' || ? || ':' || substr(channelId, length('nc:' || ? || ':') + 1)
        |WHERE channelId LIKE 'nc:' || ? || ':%'
        """.trimMargin(), 3) {
      // The first binding fills the new prefix. The second and third both carry the old id: one
      // measures the prefix length to strip and one feeds the LIKE filter.
      bindString(0, newNetworkId)
      bindString(1, oldNetworkId)
      bindString(2, oldNetworkId)
    }
    notifyQueries(1298529293) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Applies the same nc:<id>: prefix rewrite as reassignMessageChannelKeys to ActivityEntity
   * channelId values, with the same three bindings.
   */
  public fun reassignActivityChannelKeys(newNetworkId: String, oldNetworkId: String) {
    driver.execute(-495476309, """
        |UPDATE ActivityEntity
        |SET channelId = 'nc:' || ? || ':' || substr(channelId, length('nc:' || ? || ':') + 1)
        |WHERE channelId LIKE 'nc:' || ? || ':%'
        """.trimMargin(), 3) {
      bindString(0, newNetworkId)
      bindString(1, oldNetworkId)
      bindString(2, oldNetworkId)
    }
    notifyQueries(-495476309) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Applies the same prefix rewrite to EnvironmentMetricsHistoryEntity. Rows in any of the three
   * channel-keyed tables that are not rewritten keep pointing at the old id.
   */
  public fun reassignEnvironmentChannelKeys(newNetworkId: String, oldNetworkId: String) {
    driver.execute(730432513, """
        |UPDATE EnvironmentMetricsHistoryEntity
        |SET channelId = 'nc:' || ? || ':' || substr(channelId, length('nc:' || ? || ':') + 1)
        |WHERE channelId LIKE 'nc:' || ? || ':%'
        """.trimMargin(), 3) {
      bindString(0, newNetworkId)
      bindString(1, oldNetworkId)
      bindString(2, oldNetworkId)
    }
    notifyQueries(730432513) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Removes one network by id.
   */
  public fun delete(id: String) {
    driver.execute(669603238, """DELETE FROM NetworkEntity WHERE id = ?""", 1) {
      bindString(0, id)
    }
    // Notifies listeners of every table listed here, not only NetworkEntity, so queries over those
    // tables run again after the delete as well.
    notifyQueries(669603238) { emit ->
      emit("ContactEntity")
      emit("ContactNetworkPresenceEntity")
      emit("NeighborEdgeEntity")
      emit("NetworkChannelEntity")
      emit("NetworkEntity")
      emit("NodeEntity")
      emit("RadioQualitySampleEntity")
      emit("RelayByteFingerprintEntity")
      emit("RelaySignalSampleEntity")
    }
  }

  /**
   * Removes every network row and sends the same broad notification as delete.
   */
  public fun deleteAll() {
    driver.execute(-1972960741, """DELETE FROM NetworkEntity""", 0)
    notifyQueries(-1972960741) { emit ->
      emit("ContactEntity")
      emit("ContactNetworkPresenceEntity")
      emit("NeighborEdgeEntity")
      emit("NetworkChannelEntity")
      emit("NetworkEntity")
      emit("NodeEntity")
      emit("RadioQualitySampleEntity")
      emit("RelayByteFingerprintEntity")
      emit("RelaySignalSampleEntity")
    }
  }

  /**
   * Captures protocol so that each re-execution binds the same value. The Query base calls execute
   * whenever the result is read.
   */
  private inner class SelectByProtocolQuery<out T : Any>(
    public val protocol: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on NetworkEntity is what ties this query to notifyQueries calls that emit that
     * table name.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("NetworkEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NetworkEntity", listener = listener)
    }

    /**
     * The SQL text is fixed, so a stable identifier lets the driver reuse the prepared statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -626913178,
      sql = """
      |SELECT NetworkEntity.id, NetworkEntity.protocol, NetworkEntity.name, NetworkEntity.color, NetworkEntity.bandwidth, NetworkEntity.spreadFactor, NetworkEntity.frequency, NetworkEntity.frequencySlot, NetworkEntity.region, NetworkEntity.publicChannelName, NetworkEntity.publicChannelPsk, NetworkEntity.publicChannelSlotIndex, NetworkEntity.createdAtMs, NetworkEntity.community, NetworkEntity.keepSeparate, NetworkEntity.baud FROM NetworkEntity WHERE protocol = ? ORDER BY createdAtMs
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      // Index 0 is the only placeholder.
      bindString(0, protocol)
    }

    /**
     * Gives the file and label, which identify the query when it is printed.
     */
    override fun toString(): String = "Network.sq:selectByProtocol"
  }

  /**
   * Carries the id for lookups and listens on NetworkEntity like the other queries.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("NetworkEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NetworkEntity", listener = listener)
    }

    /**
     * Uses a plain equality on id with no ORDER BY.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -157777559,
      sql = """SELECT NetworkEntity.id, NetworkEntity.protocol, NetworkEntity.name, NetworkEntity.color, NetworkEntity.bandwidth, NetworkEntity.spreadFactor, NetworkEntity.frequency, NetworkEntity.frequencySlot, NetworkEntity.region, NetworkEntity.publicChannelName, NetworkEntity.publicChannelPsk, NetworkEntity.publicChannelSlotIndex, NetworkEntity.createdAtMs, NetworkEntity.community, NetworkEntity.keepSeparate, NetworkEntity.baud FROM NetworkEntity WHERE id = ?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, id)
    }

    override fun toString(): String = "Network.sq:selectById"
  }

  /**
   * Keeps all four match values; the nullable ones decide the SQL shape each time execute runs.
   */
  private inner class SelectByExactTupleQuery<out T : Any>(
    public val protocol: String,
    public val bandwidth: Long?,
    public val spreadFactor: Long?,
    public val frequency: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("NetworkEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NetworkEntity", listener = listener)
    }

    /**
     * identifier is null because the text changes with which arguments are null, giving up to
     * eight variants, so the driver does not cache one statement for all of them. Frequency's test
     * is written with the condition the other way round but gives the same result: null yields IS,
     * otherwise =.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = null,
      sql = """
      |SELECT NetworkEntity.id, NetworkEntity.protocol, NetworkEntity.name, NetworkEntity.color, NetworkEntity.bandwidth, NetworkEntity.spreadFactor, NetworkEntity.frequency, NetworkEntity.frequencySlot, NetworkEntity.region, NetworkEntity.publicChannelName, NetworkEntity.publicChannelPsk, NetworkEntity.publicChannelSlotIndex, NetworkEntity.createdAtMs, NetworkEntity.community, NetworkEntity.keepSeparate, NetworkEntity.baud FROM NetworkEntity
      |WHERE protocol = ?
      |  AND bandwidth ${if (bandwidth == null) "IS" else "="} ?
      |  AND spreadFactor ${if (spreadFactor == null) "IS" else "="} ?
      |  AND frequency ${if (frequency != null) "=" else "IS"} ?
      |  AND keepSeparate = 0
      |ORDER BY createdAtMs
      """.trimMargin(),
      mapper = mapper,
      parameters = 4
    ) {
      // All four values are always bound, NULL included, since IS ? needs a bound NULL to match
      // NULL columns.
      bindString(0, protocol)
      bindLong(1, bandwidth)
      bindLong(2, spreadFactor)
      bindLong(3, frequency)
    }

    override fun toString(): String = "Network.sq:selectByExactTuple"
  }

  /**
   * Holds the APRS match pair; protocol is fixed in the SQL instead of being passed.
   */
  private inner class SelectAprsByExactTupleQuery<out T : Any>(
    public val frequency: Long?,
    public val baud: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("NetworkEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NetworkEntity", listener = listener)
    }

    /**
     * Two nullable arguments give four possible SQL texts, hence no identifier. Example: frequency
     * set and baud null produce "frequency = ?" and "baud IS ?".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = null,
      sql = """
      |SELECT NetworkEntity.id, NetworkEntity.protocol, NetworkEntity.name, NetworkEntity.color, NetworkEntity.bandwidth, NetworkEntity.spreadFactor, NetworkEntity.frequency, NetworkEntity.frequencySlot, NetworkEntity.region, NetworkEntity.publicChannelName, NetworkEntity.publicChannelPsk, NetworkEntity.publicChannelSlotIndex, NetworkEntity.createdAtMs, NetworkEntity.community, NetworkEntity.keepSeparate, NetworkEntity.baud FROM NetworkEntity
      |WHERE protocol = 'APRS'
      |  AND frequency ${if (frequency == null) "IS" else "="} ?
      |  AND baud ${if (baud != null) "=" else "IS"} ?
      |  AND keepSeparate = 0
      |ORDER BY createdAtMs
      """.trimMargin(),
      mapper = mapper,
      parameters = 2
    ) {
      // Both values are bound even when null, matching the IS placeholders.
      bindLong(0, frequency)
      bindLong(1, baud)
    }

    /**
     * Label used when the query is printed.
     */
    override fun toString(): String = "Network.sq:selectAprsByExactTuple"
  }
}
