/*
 * Reads and writes ContactLinkEntity, whose rows pair a contactId with a groupId and a linkedMs
 * time, through a shared SqlDriver. Each read comes in two forms: a generic one whose mapper
 * lambda receives the raw columns, and a shorthand that builds a row class from them. Every write
 * runs one statement and then calls notifyQueries naming ContactLinkEntity, so that live Query
 * objects reading that table tell their listeners to re-run. Queries with parameters are inner
 * classes that bind their arguments on each execute and register listeners on every table their
 * SQL reads.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, so several of these calls can run inside one transaction on the same
 * driver.
 */
public class ContactLinkQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come ordered by groupId, then linkedMs, then contactId, so each group's members are
   * contiguous and in link order. The !! makes a NULL in either column throw while mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    contactId: String,
    groupId: String,
  ) -> T): Query<T> = Query(591917598, arrayOf("ContactLinkEntity"), driver, "ContactLink.sq", "selectAll", """SELECT contactId, groupId FROM ContactLinkEntity ORDER BY groupId, linkedMs, contactId""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<SelectAll> = selectAll { contactId, groupId ->
    SelectAll(
      contactId,
      groupId
    )
  }

  /**
   * Returns every link row in any group that holds at least one of contactIds. For example, with
   * ids {a}, where a and b share group g1, the result is (a, g1) and (b, g1). The SQL has no ORDER
   * BY.
   */
  public fun <T : Any> selectGroupRowsFor(contactIds: Collection<String>, mapper: (
    contactId: String,
    groupId: String,
  ) -> T): Query<T> = SelectGroupRowsForQuery(contactIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectGroupRowsFor(contactIds: Collection<String>): Query<SelectGroupRowsFor> =
      selectGroupRowsFor(contactIds) { contactId, groupId ->
    SelectGroupRowsFor(
      contactId,
      groupId
    )
  }

  /**
   * Fetch every contact sharing a group with [contactId], excluding
   * the contact itself. Joins directly to the contacts table so the
   * caller gets the full Contact row in one round trip.
   */
  public fun <T : Any> selectLinkedContacts(contactId: String, mapper: (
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
  ) -> T): Query<T> = SelectLinkedContactsQuery(contactId) { cursor ->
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
   * Maps each joined row straight into ContactEntity, so the caller needs no separate contact
   * lookup.
   */
  public fun selectLinkedContacts(contactId: String): Query<ContactEntity> = selectLinkedContacts(contactId) { id, publicKey, hexUserId, shortName, longName, hardwareModel, role, protocol, isMessagable, positionLat, positionLon, positionUpdatedMs, isFavorite, isBlocked, firstSeenMs, lastSeenMs, lastDmNetworkId, lastDmNodeId, signsPackets, statusMessage, statusMessageUpdatedMs, shortNameHint, aprsSymbol, aprsComment, aprsPhg, isMuted ->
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

  public fun insert(
    contactId: String,
    groupId: String,
    linkedMs: Long,
  ) {
    // With INSERT OR IGNORE, a row that breaks a table constraint is skipped without an error. The
    // notification below still fires.
    driver.execute(-490689984, """INSERT OR IGNORE INTO ContactLinkEntity (contactId, groupId, linkedMs) VALUES (?, ?, ?)""", 3) {
          bindString(0, contactId)
          bindString(1, groupId)
          bindLong(2, linkedMs)
        }
    // Uses the same identifier as the statement above and names ContactLinkEntity, so every query
    // listening on that table re-runs.
    notifyQueries(-490689984) { emit ->
      emit("ContactLinkEntity")
    }
  }

  /**
   * Reassign an existing row to a different group.
   */
  public fun setGroup(groupId: String, contactId: String) {
    // Bind indexes follow the placeholder order: groupId first, then contactId. Every row for that
    // contactId is moved, and an unknown contactId changes nothing.
    driver.execute(1744886020, """UPDATE ContactLinkEntity SET groupId = ? WHERE contactId = ?""", 2) {
          bindString(0, groupId)
          bindString(1, contactId)
        }
    notifyQueries(1744886020) { emit ->
      emit("ContactLinkEntity")
    }
  }

  public fun delete(contactId: String) {
    driver.execute(-642355918, """DELETE FROM ContactLinkEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(-642355918) { emit ->
      emit("ContactLinkEntity")
    }
  }

  /**
   * Drop link rows whose contactId doesn't appear in the contacts
   * table any more.
   */
  public fun deleteOrphans() {
    // Running this before deleteSingletonGroups matters, because removing orphans can leave a
    // group with only one member.
    driver.execute(865042265, """DELETE FROM ContactLinkEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(865042265) { emit ->
      emit("ContactLinkEntity")
    }
  }

  /**
   * Drop any group whose link rows reduce to a single contact, so
   * every remaining group has at least two members.
   */
  public fun deleteSingletonGroups() {
    // For example, if g1 holds a and b and g2 holds only c, c's row is deleted and g1 is kept. The
    // count is taken once, before any delete, so a group that shrinks is not rechecked in the same
    // call.
    driver.execute(-301282771, """
    |DELETE FROM ContactLinkEntity WHERE groupId IN (
    |    SELECT groupId FROM ContactLinkEntity GROUP BY groupId HAVING COUNT(*) < 2
    |)
    """.trimMargin(), 0)
    notifyQueries(-301282771) { emit ->
      emit("ContactLinkEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(1949183759, """DELETE FROM ContactLinkEntity""", 0)
    notifyQueries(1949183759) { emit ->
      emit("ContactLinkEntity")
    }
  }

  /**
   * Listens on both tables because the result changes when either the links or the contact rows
   * change.
   */
  private inner class SelectLinkedContactsQuery<out T : Any>(
    public val contactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactEntity", "ContactLinkEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactEntity", "ContactLinkEntity", listener = listener)
    }

    /**
     * contactId is bound twice: the first copy finds the contact's group and the second removes
     * the contact from its own result. If the contact has no link row, the inner subquery yields
     * NULL, groupId = NULL matches nothing, and the result is empty.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(288590063, """
    |SELECT ContactEntity.id, ContactEntity.publicKey, ContactEntity.hexUserId, ContactEntity.shortName, ContactEntity.longName, ContactEntity.hardwareModel, ContactEntity.role, ContactEntity.protocol, ContactEntity.isMessagable, ContactEntity.positionLat, ContactEntity.positionLon, ContactEntity.positionUpdatedMs, ContactEntity.isFavorite, ContactEntity.isBlocked, ContactEntity.firstSeenMs, ContactEntity.lastSeenMs, ContactEntity.lastDmNetworkId, ContactEntity.lastDmNodeId, ContactEntity.signsPackets, ContactEntity.statusMessage, ContactEntity.statusMessageUpdatedMs, ContactEntity.shortNameHint, ContactEntity.aprsSymbol, ContactEntity.aprsComment, ContactEntity.aprsPhg, ContactEntity.isMuted FROM ContactEntity WHERE id IN (
    |    SELECT contactId FROM ContactLinkEntity
    |    WHERE groupId = (SELECT groupId FROM ContactLinkEntity WHERE contactId = ?)
    |      AND contactId != ?
    |)
    """.trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindString(1, contactId)
    }

    override fun toString(): String = "ContactLink.sq:selectLinkedContacts"
  }

  /**
   * Only ContactLinkEntity is read, so that is the only table it listens on.
   */
  private inner class SelectGroupRowsForQuery<out T : Any>(
    public val contactIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactLinkEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactLinkEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Builds a placeholder list with one "?" for each id. The binding loop below fills those
      // slots by index, in the collection's iteration order.
      val contactIdsIndexes = createArguments(count = contactIds.size)
      // The identifier is null because the SQL text changes with the number of ids, so no single
      // cached statement fits every call.
      return driver.executeQuery(null, """
          |SELECT contactId, groupId FROM ContactLinkEntity
          |WHERE groupId IN (SELECT groupId FROM ContactLinkEntity WHERE contactId IN $contactIdsIndexes)
          """.trimMargin(), mapper, contactIds.size) {
            contactIds.forEachIndexed { index, contactId ->
              bindString(index, contactId)
            }
          }
    }

    override fun toString(): String = "ContactLink.sq:selectGroupRowsFor"
  }
}
