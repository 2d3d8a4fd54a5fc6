/*
 * Wraps SQL reads and writes on the ContactPinEntity table, where each row ties a contactId and
 * conversationKey to a pinType and an optional hiddenAtMs time. Reads return Query objects that
 * run only when executed, passing each row through a mapper, and the overloads without a mapper
 * build ContactPinEntity values from the same four columns. Every write runs one statement on the
 * driver and then notifies listeners on ContactPinEntity, so live queries from selectAll or
 * selectByContact re-run and see the change.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ContactPinQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 3 in the SELECT's order; the first three are asserted
   * non-null while hiddenAtMs stays nullable, so a NULL in contactId, conversationKey or pinType
   * throws during mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    contactId: String,
    conversationKey: String,
    pinType: String,
    hiddenAtMs: Long?,
  ) -> T): Query<T> = Query(898277569, arrayOf("ContactPinEntity"), driver, "ContactPin.sq",
      "selectAll",
      "SELECT ContactPinEntity.contactId, ContactPinEntity.conversationKey, ContactPinEntity.pinType, ContactPinEntity.hiddenAtMs FROM ContactPinEntity"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)
    )
  }

  public fun selectAll(): Query<ContactPinEntity> = selectAll { contactId, conversationKey,
      pinType, hiddenAtMs ->
    ContactPinEntity(
      contactId,
      conversationKey,
      pinType,
      hiddenAtMs
    )
  }

  /**
   * Uses the same column layout as selectAll, but filters by contactId inside
   * SelectByContactQuery, which binds the value only when the query is executed.
   */
  public fun <T : Any> selectByContact(contactId: String, mapper: (
    contactId: String,
    conversationKey: String,
    pinType: String,
    hiddenAtMs: Long?,
  ) -> T): Query<T> = SelectByContactQuery(contactId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)
    )
  }

  public fun selectByContact(contactId: String): Query<ContactPinEntity> = selectByContact(contactId)
      { contactId_, conversationKey, pinType, hiddenAtMs ->
    ContactPinEntity(
      contactId_,
      conversationKey,
      pinType,
      hiddenAtMs
    )
  }

  /**
   * Inserts a row with hiddenAtMs always NULL; with OR IGNORE, a row that conflicts with a table
   * constraint is not written and the existing pinType and hiddenAtMs are kept, so repeated calls
   * are harmless.
   */
  public fun ensure(
    contactId: String,
    conversationKey: String,
    pinType: String,
  ) {
    driver.execute(-800387070, """INSERT OR IGNORE INTO ContactPinEntity (contactId, conversationKey, pinType, hiddenAtMs) VALUES (?, ?, ?, NULL)""",
        3) {
          bindString(0, contactId)
          bindString(1, conversationKey)
          bindString(2, pinType)
        }
    notifyQueries(-800387070) { emit ->
      emit("ContactPinEntity")
    }
  }

  /**
   * Changes pinType on every row of the contact, across all its conversationKey values, unlike
   * setHidden and deleteOne, which target a single contactId and conversationKey pair.
   */
  public fun setType(pinType: String, contactId: String) {
    driver.execute(240239480, """UPDATE ContactPinEntity SET pinType = ? WHERE contactId = ?""",
        2) {
          bindString(0, pinType)
          bindString(1, contactId)
        }
    notifyQueries(240239480) { emit ->
      emit("ContactPinEntity")
    }
  }

  /**
   * Passing null for hiddenAtMs clears the hidden time, because bindLong writes SQL NULL for a
   * null value.
   */
  public fun setHidden(
    hiddenAtMs: Long?,
    contactId: String,
    conversationKey: String,
  ) {
    driver.execute(-1416775064, """
        |UPDATE ContactPinEntity SET hiddenAtMs = ?
        |WHERE contactId = ? AND conversationKey = ?
        """.trimMargin(), 3) {
          bindLong(0, hiddenAtMs)
          bindString(1, contactId)
          bindString(2, conversationKey)
        }
    notifyQueries(-1416775064) { emit ->
      emit("ContactPinEntity")
    }
  }

  public fun deleteOne(contactId: String, conversationKey: String) {
    driver.execute(-2039410057, """DELETE FROM ContactPinEntity WHERE contactId = ? AND conversationKey = ?""",
        2) {
          bindString(0, contactId)
          bindString(1, conversationKey)
        }
    notifyQueries(-2039410057) { emit ->
      emit("ContactPinEntity")
    }
  }

  public fun deleteForContact(contactId: String) {
    driver.execute(-2024734234, """DELETE FROM ContactPinEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(-2024734234) { emit ->
      emit("ContactPinEntity")
    }
  }

  /**
   * With OR IGNORE, any row whose new contactId would break a table constraint is skipped and
   * stays under oldId.
   */
  public fun renameContactId(newId: String, oldId: String) {
    driver.execute(-1491379079, """UPDATE OR IGNORE ContactPinEntity SET contactId = ? WHERE contactId = ?""",
        2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(-1491379079) { emit ->
      emit("ContactPinEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(-2039423566, """DELETE FROM ContactPinEntity""", 0)
    notifyQueries(-2039423566) { emit ->
      emit("ContactPinEntity")
    }
  }

  /**
   * Registers listeners on ContactPinEntity only; every write in this class emits that table, so
   * an observed selectByContact re-runs after any of them.
   */
  private inner class SelectByContactQuery<out T : Any>(
    public val contactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ContactPinEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ContactPinEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1378336489,
        """SELECT ContactPinEntity.contactId, ContactPinEntity.conversationKey, ContactPinEntity.pinType, ContactPinEntity.hiddenAtMs FROM ContactPinEntity WHERE contactId = ?""",
        mapper, 1) {
      bindString(0, contactId)
    }

    override fun toString(): String = "ContactPin.sq:selectByContact"
  }
}
