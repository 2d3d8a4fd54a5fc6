/*
 * Reads and writes the ChannelNodeSeenEntity table through a SqlDriver. It offers one observable
 * select of contact ids for a channel key, plus writes that insert, advance timestamps, rename
 * contacts and prune rows. Every write ends with notifyQueries for the table name. That reaches
 * listeners that SelectContactIdsForChannelQuery registered through driver.addListener, so
 * observers of the select learn of every change. Each integer passed to execute and notifyQueries
 * is that statement's identifier for the driver.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ChannelNodeSeenQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper reads column 0, contactId, and the non-null assertion throws if a stored value is
   * null.
   */
  public fun selectContactIdsForChannel(channelKey: String): Query<String> = SelectContactIdsForChannelQuery(channelKey) { cursor ->
    cursor.getString(0)!!
  }

  public fun insertOrIgnore(
    channelKey: String,
    contactId: String,
    lastSeenMs: Long,
  ) {
    // With OR IGNORE, a row that would break a table constraint is skipped without error, so an
    // existing entry keeps its old timestamp until bump raises it.
    driver.execute(694888571, """
        |INSERT OR IGNORE INTO ChannelNodeSeenEntity (channelKey, contactId, lastSeenMs)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, channelKey)
          bindString(1, contactId)
          bindLong(2, lastSeenMs)
        }
    notifyQueries(694888571) { emit ->
      emit("ChannelNodeSeenEntity")
    }
  }

  /**
   * Move `lastSeenMs` forward only if the new timestamp is larger than the stored
   * one.
   */
  public fun bump(
    lastSeenMs: Long,
    channelKey: String,
    contactId: String,
  ) {
    // The same lastSeenMs is bound twice, as the new value and as the bound. With 1000 stored,
    // bumping with 900 or 1000 changes nothing, while 1500 stores 1500.
    driver.execute(343594627, """
        |UPDATE ChannelNodeSeenEntity SET lastSeenMs = ?
        |WHERE channelKey = ? AND contactId = ? AND lastSeenMs < ?
        """.trimMargin(), 4) {
          bindLong(0, lastSeenMs)
          bindString(1, channelKey)
          bindString(2, contactId)
          bindLong(3, lastSeenMs)
        }
    notifyQueries(343594627) { emit ->
      emit("ChannelNodeSeenEntity")
    }
  }

  public fun renameContactId(newId: String, oldId: String) {
    // With OR IGNORE, a row whose rename would break a constraint is skipped and keeps oldId.
    driver.execute(-878056368, """
        |UPDATE OR IGNORE ChannelNodeSeenEntity SET contactId = ? WHERE contactId = ?
        """.trimMargin(), 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(-878056368) { emit ->
      emit("ChannelNodeSeenEntity")
    }
  }

  public fun deleteForContact(contactId: String) {
    // Removes the contact's rows under every channel key.
    driver.execute(-191599377, """DELETE FROM ChannelNodeSeenEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(-191599377) { emit ->
      emit("ChannelNodeSeenEntity")
    }
  }

  /**
   * Drop rows whose contactId is no longer in `ContactEntity`.
   */
  public fun deleteOrphans() {
    driver.execute(1335016979, """DELETE FROM ChannelNodeSeenEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(1335016979) { emit ->
      emit("ChannelNodeSeenEntity")
    }
  }

  public fun deleteForMissingChannels() {
    // Channel keys are checked against NetworkChannelEntity ids.
    driver.execute(1000033573, """DELETE FROM ChannelNodeSeenEntity WHERE channelKey NOT IN (SELECT id FROM NetworkChannelEntity)""", 0)
    notifyQueries(1000033573) { emit ->
      emit("ChannelNodeSeenEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(499243721, """DELETE FROM ChannelNodeSeenEntity""", 0)
    notifyQueries(499243721) { emit ->
      emit("ChannelNodeSeenEntity")
    }
  }

  /**
   * Uses the outer driver and listens on the table name, so any write here tells its listeners.
   */
  private inner class SelectContactIdsForChannelQuery<out T : Any>(
    public val channelKey: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ChannelNodeSeenEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChannelNodeSeenEntity", listener = listener)
    }

    /**
     * Binds the channelKey fixed at construction and runs the select again each time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 621764923,
      sql = """SELECT contactId FROM ChannelNodeSeenEntity WHERE channelKey = ?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, channelKey)
    }

    override fun toString(): String = "ChannelNodeSeen.sq:selectContactIdsForChannel"
  }
}
