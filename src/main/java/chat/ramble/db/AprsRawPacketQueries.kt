/*
 * Stores one tnc2 text per messageId in AprsRawPacketEntity and reads it back. upsert writes or
 * overwrites a row, selectByMessageId returns only the tnc2 column, and deleteOrphans prunes rows
 * whose message no longer exists in MessageEntity. Every write notifies under the table name that
 * SelectByMessageIdQuery listens on.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AprsRawPacketQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads only column 0, the tnc2 text, and throws if it is null.
   */
  public fun selectByMessageId(messageId: String): Query<String> = SelectByMessageIdQuery(messageId) { cursor ->
    cursor.getString(0)!!
  }

  public fun upsert(
    messageId: String,
    tnc2: String,
    timestampMs: Long,
  ) {
    // INSERT OR REPLACE deletes any row with a conflicting key before inserting, so repeating an
    // upsert overwrites tnc2 and timestampMs instead of failing.
    driver.execute(-1522275524, """INSERT OR REPLACE INTO AprsRawPacketEntity (messageId, tnc2, timestampMs) VALUES (?, ?, ?)""", 3) {
          bindString(0, messageId)
          bindString(1, tnc2)
          bindLong(2, timestampMs)
        }
    notifyQueries(-1522275524) { emit ->
      emit("AprsRawPacketEntity")
    }
  }

  public fun deleteOrphans() {
    // Removes each row that no MessageEntity id matches; if MessageEntity is empty, this clears
    // the whole table.
    driver.execute(1996804627, """
        |DELETE FROM AprsRawPacketEntity
        |WHERE NOT EXISTS (SELECT 1 FROM MessageEntity m WHERE m.id = AprsRawPacketEntity.messageId)
        """.trimMargin(), 0)
    notifyQueries(1996804627) { emit ->
      emit("AprsRawPacketEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(1499328201, """DELETE FROM AprsRawPacketEntity""", 0)
    notifyQueries(1499328201) { emit ->
      emit("AprsRawPacketEntity")
    }
  }

  private inner class SelectByMessageIdQuery<out T : Any>(
    public val messageId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AprsRawPacketEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AprsRawPacketEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1655555550, """SELECT tnc2 FROM AprsRawPacketEntity WHERE messageId = ?""", mapper, 1) {
      bindString(0, messageId)
    }

    override fun toString(): String = "AprsRawPacket.sq:selectByMessageId"
  }
}
