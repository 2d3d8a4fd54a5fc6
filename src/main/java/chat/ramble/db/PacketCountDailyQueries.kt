/*
 * Wraps the SQL for PacketCountDailyEntity, which holds one count per contact, day start and
 * category. Writes follow two steps: ensure inserts a zero row, then add increments it. add alone
 * changes nothing when the row is missing. Renames follow the same pattern, with
 * ensureRenameTargets run before addRenamedCounts. Every write notifies listeners of the
 * PacketCountDailyEntity table, and the query returned by selectForContact listens on that table,
 * so any write marks its results stale.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PacketCountDailyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position (0 dayStartMs, 1 category, 2 count), and the !! assertions throw
   * if any of them reads as NULL.
   */
  public fun <T : Any> selectForContact(
    contactId: String,
    sinceMs: Long,
    mapper: (
      dayStartMs: Long,
      category: String,
      count: Long,
    ) -> T,
  ): Query<T> = SelectForContactQuery(contactId, sinceMs) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectForContact(contactId: String, sinceMs: Long): Query<SelectForContact> =
      selectForContact(contactId, sinceMs) { dayStartMs, category, count ->
    SelectForContact(
      dayStartMs,
      category,
      count
    )
  }

  public fun ensure(
    contactId: String,
    dayStartMs: Long,
    category: String,
  ) {
    // OR IGNORE skips the insert when the new row would violate a table constraint, so an existing
    // row keeps its count instead of being reset to 0.
    driver.execute(-32131425, """
        |INSERT OR IGNORE INTO PacketCountDailyEntity (contactId, dayStartMs, category, count)
        |VALUES (?, ?, ?, 0)
        """.trimMargin(), 3) {
          bindString(0, contactId)
          bindLong(1, dayStartMs)
          bindString(2, category)
        }
    notifyQueries(-32131425) { emit ->
      emit("PacketCountDailyEntity")
    }
  }

  /**
   * Changes nothing when no row matches, so ensure must run first; for a new key, ensure followed
   * by add(3) twice leaves count 6.
   */
  public fun add(
    amount: Long,
    contactId: String,
    dayStartMs: Long,
    category: String,
  ) {
    driver.execute(-63872544, """
        |UPDATE PacketCountDailyEntity SET count = count + ?
        |WHERE contactId = ? AND dayStartMs = ? AND category = ?
        """.trimMargin(), 4) {
          bindLong(0, amount)
          bindString(1, contactId)
          bindLong(2, dayStartMs)
          bindString(3, category)
        }
    notifyQueries(-63872544) { emit ->
      emit("PacketCountDailyEntity")
    }
  }

  /**
   * The comparison is strictly less than, so a row whose dayStartMs equals cutoffMs is kept.
   */
  public fun trimByAge(cutoffMs: Long) {
    driver.execute(1326882853, """DELETE FROM PacketCountDailyEntity WHERE dayStartMs < ?""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(1326882853) { emit ->
      emit("PacketCountDailyEntity")
    }
  }

  public fun deleteForContact(contactId: String) {
    driver.execute(482723907, """DELETE FROM PacketCountDailyEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(482723907) { emit ->
      emit("PacketCountDailyEntity")
    }
  }

  /**
   * Copies each day and category that oldId has onto newId with count 0. Note the argument order
   * (newId, oldId), the reverse of addRenamedCounts.
   */
  public fun ensureRenameTargets(newId: String, oldId: String) {
    driver.execute(1607177093, """
        |INSERT OR IGNORE INTO PacketCountDailyEntity (contactId, dayStartMs, category, count)
        |SELECT ?, dayStartMs, category, 0 FROM PacketCountDailyEntity WHERE contactId = ?
        """.trimMargin(), 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(1607177093) { emit ->
      emit("PacketCountDailyEntity")
    }
  }

  /**
   * Move old counts onto the new row.
   */
  public fun addRenamedCounts(oldId: String, newId: String) {
    // For each newId row, the correlated subquery finds the oldId row with the same day and
    // category, and COALESCE turns a missing match into 0. For example, old 4 plus new 2 gives 6.
    // The oldId rows stay in place, and if both ids are equal, each count doubles.
    driver.execute(-6519862, """
        |UPDATE PacketCountDailyEntity SET count = count + COALESCE((
        |    SELECT o.count FROM PacketCountDailyEntity o
        |    WHERE o.contactId = ?
        |      AND o.dayStartMs = PacketCountDailyEntity.dayStartMs
        |      AND o.category = PacketCountDailyEntity.category
        |), 0)
        |WHERE contactId = ?
        """.trimMargin(), 2) {
          bindString(0, oldId)
          bindString(1, newId)
        }
    notifyQueries(-6519862) { emit ->
      emit("PacketCountDailyEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(1478743541, """DELETE FROM PacketCountDailyEntity""", 0)
    notifyQueries(1478743541) { emit ->
      emit("PacketCountDailyEntity")
    }
  }

  private inner class SelectForContactQuery<out T : Any>(
    public val contactId: String,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PacketCountDailyEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PacketCountDailyEntity", listener = listener)
    }

    /**
     * Returns days at or after sinceMs in ascending order; the SQL sets no order for categories
     * within the same day.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1964226988, """
    |SELECT dayStartMs, category, count FROM PacketCountDailyEntity
    |WHERE contactId = ? AND dayStartMs >= ?
    |ORDER BY dayStartMs
    """.trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindLong(1, sinceMs)
    }

    override fun toString(): String = "PacketCountDaily.sq:selectForContact"
  }
}
