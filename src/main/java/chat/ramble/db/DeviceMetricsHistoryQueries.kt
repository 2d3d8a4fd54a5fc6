/*
 * Stores and reads per-contact device metric samples (battery, voltage, channel utilization,
 * signal-to-noise) in one SQL table through a SQLDelight driver. Reads return Query objects whose
 * mapper lambdas turn cursor columns, by position, into caller types or into row classes; the
 * non-generic overloads only supply those row constructors. Every write runs one statement and
 * then calls notifyQueries with the table name, so any Query listening on that table runs again.
 * Rows are pruned per contact, by count or by age, and a contact's rows can be moved to another id
 * or removed.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DeviceMetricsHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index in the SELECT order of SelectForContactQuery; id, contactId and
   * timestampMs are forced non-null, while the four metric columns pass through as nullable.
   */
  public fun <T : Any> selectForContact(
    contactId: String,
    limit: Long,
    mapper: (
      id: String,
      contactId: String,
      timestampMs: Long,
      batteryLevel: Long?,
      voltage: Double?,
      channelUtilization: Double?,
      rxSnr: Double?,
    ) -> T,
  ): Query<T> = SelectForContactQuery(contactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6)
    )
  }

  public fun selectForContact(contactId: String, limit: Long): Query<DeviceMetricsHistoryEntity> =
      selectForContact(contactId, limit) { id, contactId_, timestampMs, batteryLevel, voltage,
      channelUtilization, rxSnr ->
    DeviceMetricsHistoryEntity(
      id,
      contactId_,
      timestampMs,
      batteryLevel,
      voltage,
      channelUtilization,
      rxSnr
    )
  }

  /**
   * Returns each contact's most recent row that has a battery reading. The subquery finds the
   * latest timestamp among non-null battery rows per contact, and the join keeps the rows at that
   * timestamp. If two such rows share that timestamp, both are returned. The outer battery filter
   * is needed because a row with a null battery could share the maximum timestamp.
   */
  public fun <T : Any> selectLatestBatteryForAllContacts(mapper: (
    contactId: String,
    timestampMs: Long,
    batteryLevel: Long,
  ) -> T): Query<T> = Query(92082527, arrayOf("DeviceMetricsHistoryEntity"), driver,
      "DeviceMetricsHistory.sq", "selectLatestBatteryForAllContacts",
      """
      |SELECT d.contactId AS contactId, d.timestampMs AS timestampMs, d.batteryLevel AS batteryLevel
      |FROM DeviceMetricsHistoryEntity d
      |INNER JOIN (
      |    SELECT contactId, MAX(timestampMs) AS maxTs
      |    FROM DeviceMetricsHistoryEntity
      |    WHERE batteryLevel IS NOT NULL
      |    GROUP BY contactId
      |) m ON d.contactId = m.contactId AND d.timestampMs = m.maxTs
      |WHERE d.batteryLevel IS NOT NULL""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectLatestBatteryForAllContacts(): Query<SelectLatestBatteryForAllContacts> =
      selectLatestBatteryForAllContacts { contactId, timestampMs, batteryLevel ->
    SelectLatestBatteryForAllContacts(
      contactId,
      timestampMs,
      batteryLevel
    )
  }

  /**
   * Only rows with a non-null channelUtilization reach the mapper, so the third column is forced
   * non-null.
   */
  public fun <T : Any> selectChannelUtilizationForNetwork(
    networkId: String,
    roles: Collection<String>,
    sinceMs: Long,
    mapper: (
      contactId: String,
      timestampMs: Long,
      channelUtilization: Double,
    ) -> T,
  ): Query<T> = SelectChannelUtilizationForNetworkQuery(networkId, roles, sinceMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)!!
    )
  }

  public fun selectChannelUtilizationForNetwork(
    networkId: String,
    roles: Collection<String>,
    sinceMs: Long,
  ): Query<SelectChannelUtilizationForNetwork> = selectChannelUtilizationForNetwork(networkId,
      roles, sinceMs) { contactId, timestampMs, channelUtilization ->
    SelectChannelUtilizationForNetwork(
      contactId,
      timestampMs,
      channelUtilization
    )
  }

  public fun insert(
    id: String,
    contactId: String,
    timestampMs: Long,
    batteryLevel: Long?,
    voltage: Double?,
    channelUtilization: Double?,
    rxSnr: Double?,
  ) {
    // OR IGNORE turns a row that violates a constraint, such as a repeated key, into a silent
    // no-op; listeners are notified either way.
    driver.execute(-1922881617, """
        |INSERT OR IGNORE INTO DeviceMetricsHistoryEntity
        |(id, contactId, timestampMs, batteryLevel, voltage, channelUtilization, rxSnr)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, contactId)
          bindLong(2, timestampMs)
          // Null metric values are bound as SQL NULL, which the latest-battery and
          // channel-utilization queries filter out.
          bindLong(3, batteryLevel)
          bindDouble(4, voltage)
          bindDouble(5, channelUtilization)
          bindDouble(6, rxSnr)
        }
    notifyQueries(-1922881617) { emit ->
      emit("DeviceMetricsHistoryEntity")
    }
  }

  /**
   * Keeps the newest keep rows of one contact by timestamp and deletes the rest. With 10 rows and
   * keep = 3, the subquery lists the 3 newest ids and the other 7 are deleted; keep = 0 deletes
   * every row for the contact. The same contactId is bound twice because the outer and inner
   * statements each filter on it.
   */
  public fun trimByCount(contactId: String, keep: Long) {
    driver.execute(-592096960, """
        |DELETE FROM DeviceMetricsHistoryEntity
        |WHERE contactId = ? AND id NOT IN (
        |    SELECT id FROM DeviceMetricsHistoryEntity WHERE contactId = ?
        |    ORDER BY timestampMs DESC LIMIT ?
        |)
        """.trimMargin(), 3) {
          bindString(0, contactId)
          bindString(1, contactId)
          bindLong(2, keep)
        }
    notifyQueries(-592096960) { emit ->
      emit("DeviceMetricsHistoryEntity")
    }
  }

  /**
   * The comparison is strict, so a row whose timestampMs equals cutoffMs is kept.
   */
  public fun trimByAge(contactId: String, cutoffMs: Long) {
    driver.execute(1581502832, """
        |DELETE FROM DeviceMetricsHistoryEntity
        |WHERE contactId = ? AND timestampMs < ?
        """.trimMargin(), 2) {
          bindString(0, contactId)
          bindLong(1, cutoffMs)
        }
    notifyQueries(1581502832) { emit ->
      emit("DeviceMetricsHistoryEntity")
    }
  }

  public fun deleteForContact(contactId: String) {
    driver.execute(-1719165800,
        """DELETE FROM DeviceMetricsHistoryEntity WHERE contactId = ?""", 1) {
          bindString(0, contactId)
        }
    notifyQueries(-1719165800) { emit ->
      emit("DeviceMetricsHistoryEntity")
    }
  }

  /**
   * Parameter order matches the SQL: newId fills the SET placeholder and oldId the WHERE
   * placeholder, so swapping the arguments moves rows the wrong way.
   */
  public fun renameContactId(newId: String, oldId: String) {
    driver.execute(-1758616697,
        """UPDATE DeviceMetricsHistoryEntity SET contactId = ? WHERE contactId = ?""", 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(-1758616697) { emit ->
      emit("DeviceMetricsHistoryEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(1733363520, """DELETE FROM DeviceMetricsHistoryEntity""", 0)
    notifyQueries(1733363520) { emit ->
      emit("DeviceMetricsHistoryEntity")
    }
  }

  /**
   * Holds the bound arguments, so every run after a table change uses the same contactId and
   * limit.
   */
  private inner class SelectForContactQuery<out T : Any>(
    public val contactId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DeviceMetricsHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DeviceMetricsHistoryEntity", listener = listener)
    }

    /**
     * Rows come newest first, at most limit of them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(128850601,
        """SELECT DeviceMetricsHistoryEntity.id, DeviceMetricsHistoryEntity.contactId, DeviceMetricsHistoryEntity.timestampMs, DeviceMetricsHistoryEntity.batteryLevel, DeviceMetricsHistoryEntity.voltage, DeviceMetricsHistoryEntity.channelUtilization, DeviceMetricsHistoryEntity.rxSnr FROM DeviceMetricsHistoryEntity WHERE contactId = ?
        |ORDER BY timestampMs DESC LIMIT ?""".trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindLong(1, limit)
    }

    override fun toString(): String = "DeviceMetricsHistory.sq:selectForContact"
  }

  /**
   * Listens on all three joined tables, because a change to network presence or to contact roles
   * can change the result just as a new metric row can.
   */
  private inner class SelectChannelUtilizationForNetworkQuery<out T : Any>(
    public val networkId: String,
    public val roles: Collection<String>,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DeviceMetricsHistoryEntity", "ContactNetworkPresenceEntity",
          "ContactEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DeviceMetricsHistoryEntity", "ContactNetworkPresenceEntity",
          "ContactEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Builds a placeholder list with one ? per role, so the SQL text depends on the size of the
      // collection.
      val serializedRoles = createArguments(count = roles.size)
      // The null identifier keeps the driver from caching this statement, since its text changes
      // with the number of roles.
      return driver.executeQuery(null, """
      |SELECT d.contactId, d.timestampMs, d.channelUtilization
      |FROM DeviceMetricsHistoryEntity d
      |INNER JOIN ContactNetworkPresenceEntity p ON p.contactId = d.contactId
      |INNER JOIN ContactEntity c ON c.id = d.contactId
      |WHERE p.networkId = ?
      |  AND c.role IN $serializedRoles
      |  AND d.timestampMs >= ?
      |  AND d.channelUtilization IS NOT NULL
      """.trimMargin(), mapper, 2 + roles.size) {
        bindString(0, networkId)
        // Placeholder indexes run as follows: 0 is networkId, 1 through roles.size are the roles,
        // and the last is sinceMs. With two roles, sinceMs binds at index 3, which matches the
        // total of 2 + roles.size = 4.
        roles.forEachIndexed { index, parameter ->
          bindString(1 + index, parameter)
        }
        bindLong(1 + roles.size, sinceMs)
      }
    }

    override fun toString(): String =
        "DeviceMetricsHistory.sq:selectChannelUtilizationForNetwork"
  }
}
