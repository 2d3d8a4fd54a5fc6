/*
 * Reads and writes the DeliveryEventEntity table, whose rows record events against a messageId.
 * selectForDm joins each event to its MessageEntity row to add nodeId and to filter by the
 * message's dmContactId, returning the newest events first, capped by limit, as SelectForDm
 * values. Writes insert single events, drop events whose message is gone, or clear the table, and
 * each notifies DeliveryEventEntity listeners so open selectForDm queries re-run.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.text.trimMargin

public class DeliveryEventQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectForDm(
    contactId: String?,
    limit: Long,
    mapper: (
      id: String,
      messageId: String,
      kind: String,
      timestampMs: Long,
      fromContactId: String?,
      errorCode: Long?,
      nodeId: String,
    ) -> T,
  ): Query<T> = SelectForDmQuery(contactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6)!!
    )
  }

  public fun selectForDm(contactId: String?, limit: Long): Query<SelectForDm> =
      selectForDm(contactId, limit) { id, messageId, kind, timestampMs, fromContactId, errorCode,
      nodeId ->
    SelectForDm(
      id,
      messageId,
      kind,
      timestampMs,
      fromContactId,
      errorCode,
      nodeId
    )
  }

  /**
   * OR IGNORE turns an insert that conflicts with a table constraint into a no-op, leaving the
   * earlier row unchanged.
   */
  public fun insert(
    id: String,
    messageId: String,
    kind: String,
    timestampMs: Long,
    fromContactId: String?,
    errorCode: Long?,
  ) {
    driver.execute(2022094412, """
        |INSERT OR IGNORE INTO DeliveryEventEntity (id, messageId, kind, timestampMs, fromContactId, errorCode)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, messageId)
          bindString(2, kind)
          bindLong(3, timestampMs)
          bindString(4, fromContactId)
          bindLong(5, errorCode)
        }
    notifyQueries(2022094412) { emit ->
      emit("DeliveryEventEntity")
    }
  }

  /**
   * Removes events whose messageId matches no MessageEntity.id; the inner join in selectForDm
   * already hides such rows, so this only reclaims space.
   */
  public fun deleteOrphans() {
    driver.execute(531762637, """DELETE FROM DeliveryEventEntity WHERE messageId NOT IN (SELECT id FROM MessageEntity)""",
        0)
    notifyQueries(531762637) { emit ->
      emit("DeliveryEventEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(-970844285, """DELETE FROM DeliveryEventEntity""", 0)
    notifyQueries(-970844285) { emit ->
      emit("DeliveryEventEntity")
    }
  }

  private inner class SelectForDmQuery<out T : Any>(
    public val contactId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on both joined tables, so a change to either MessageEntity or DeliveryEventEntity
      // re-runs the query.
      driver.addListener("DeliveryEventEntity", "MessageEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DeliveryEventEntity", "MessageEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // In SQL, = NULL never matches, so a null contactId switches the operator to IS; for
      // example, null gives WHERE m.dmContactId IS NULL and matches messages with no DM contact,
      // while "c1" gives = "c1".
      val eq = if (contactId == null) "IS" else "="
      // The identifier is null because the SQL text differs between the IS and = forms, so the
      // driver does not reuse one cached statement for both.
      return driver.executeQuery(null, """
      |SELECT e.id, e.messageId, e.kind, e.timestampMs, e.fromContactId, e.errorCode, m.nodeId
      |FROM DeliveryEventEntity e JOIN MessageEntity m ON m.id = e.messageId
      |WHERE m.dmContactId $eq ?
      |ORDER BY e.timestampMs DESC
      |LIMIT ?
      """.trimMargin(), mapper, 2) {
        bindString(0, contactId)
        bindLong(1, limit)
      }
    }

    override fun toString(): String = "DeliveryEvent.sq:selectForDm"
  }
}
