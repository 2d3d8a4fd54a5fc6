/*
 * Stores and reads per-contact history rows of environment readings in one SQLite table through a
 * SQLDelight driver. Each select returns a Query backed by a private inner class that keeps the
 * bound arguments, runs its SQL only when executed, and maps each cursor row by column position.
 * The mapping goes either to a caller's mapper or to an entity or row class. Every write runs one
 * statement and then notifies listeners under the table name, and every query subscribes under
 * that same name, so any insert, delete, trim or rename re-runs all live queries here.
 * selectCompactionBoundary and selectOlderThan can be paired to find the rows beyond a given
 * number of newest ones.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support and notifyQueries from TransacterImpl, so callers can group several
 * of these writes into one transaction through the inherited API.
 */
class EnvironmentMetricsHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns at most limit rows for one contact, newest first. The mapper's parameters follow the
   * SELECT column order 0 to 13, and any change to that column list must keep these indexes in
   * step.
   */
  public fun <T : Any> selectForContact(
    contactId: String,
    limit: Long,
    mapper: (
      id: String,
      contactId: String,
      channelId: String?,
      timestampMs: Long,
      temperature: Double?,
      relativeHumidity: Double?,
      barometricPressure: Double?,
      iaq: Long?,
      rxSnr: Double?,
      windSpeed: Double?,
      windGust: Double?,
      windDirection: Long?,
      rain1h: Double?,
      rain24h: Double?,
    ) -> T,
  ): Query<T> = SelectForContactQuery(contactId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getDouble(8),
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getDouble(13)
    )
  }

  /**
   * Convenience overload that maps each row straight into EnvironmentMetricsHistoryEntity. The
   * underscore on contactId_ only keeps the lambda parameter from shadowing the function argument.
   */
  public fun selectForContact(contactId: String, limit: Long): Query<EnvironmentMetricsHistoryEntity> = selectForContact(contactId, limit) { id, contactId_, channelId, timestampMs, temperature, relativeHumidity, barometricPressure, iaq, rxSnr, windSpeed, windGust, windDirection, rain1h, rain24h ->
    EnvironmentMetricsHistoryEntity(
      id,
      contactId_,
      channelId,
      timestampMs,
      temperature,
      relativeHumidity,
      barometricPressure,
      iaq,
      rxSnr,
      windSpeed,
      windGust,
      windDirection,
      rain1h,
      rain24h
    )
  }

  /**
   * Returns every row of one channel at or after sinceMs, oldest first. A null channelId selects
   * rows whose channel is null rather than matching nothing.
   */
  public fun <T : Any> selectForChannel(
    channelId: String?,
    sinceMs: Long,
    mapper: (
      id: String,
      contactId: String,
      channelId: String?,
      timestampMs: Long,
      temperature: Double?,
      relativeHumidity: Double?,
      barometricPressure: Double?,
      iaq: Long?,
      rxSnr: Double?,
      windSpeed: Double?,
      windGust: Double?,
      windDirection: Long?,
      rain1h: Double?,
      rain24h: Double?,
    ) -> T,
  ): Query<T> = SelectForChannelQuery(channelId, sinceMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getDouble(8),
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getDouble(13)
    )
  }

  /**
   * Same entity mapping as the contact overload. Here channelId_ is the parameter renamed to avoid
   * shadowing.
   */
  public fun selectForChannel(channelId: String?, sinceMs: Long): Query<EnvironmentMetricsHistoryEntity> = selectForChannel(channelId, sinceMs) { id, contactId, channelId_, timestampMs, temperature, relativeHumidity, barometricPressure, iaq, rxSnr, windSpeed, windGust, windDirection, rain1h, rain24h ->
    EnvironmentMetricsHistoryEntity(
      id,
      contactId,
      channelId_,
      timestampMs,
      temperature,
      relativeHumidity,
      barometricPressure,
      iaq,
      rxSnr,
      windSpeed,
      windGust,
      windDirection,
      rain1h,
      rain24h
    )
  }

  /**
   * Every column is nullable here, including channelId and timestampMs, because the values come
   * from aggregates and scalar subqueries and not straight from table columns.
   */
  public fun <T : Any> selectLatestByChannel(channelIds: Collection<String>, mapper: (
      channelId: String?,
      timestampMs: Long?,
      temperature: Double?,
      relativeHumidity: Double?,
      barometricPressure: Double?,
      iaq: Long?,
      windSpeed: Double?,
      rain24h: Double?,
    ) -> T): Query<T> = SelectLatestByChannelQuery(channelIds) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getDouble(2),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getDouble(6),
      cursor.getDouble(7)
    )
  }

  /**
   * Maps each grouped row into the SelectLatestByChannel row class, one object per channel that
   * has at least one stored row.
   */
  public fun selectLatestByChannel(channelIds: Collection<String>): Query<SelectLatestByChannel> = selectLatestByChannel(channelIds) { channelId,
      timestampMs, temperature, relativeHumidity, barometricPressure, iaq, windSpeed, rain24h ->
    SelectLatestByChannel(
      channelId,
      timestampMs,
      temperature,
      relativeHumidity,
      barometricPressure,
      iaq,
      windSpeed,
      rain24h
    )
  }

  /**
   * Returns the timestamp of the row at zero-based position offset among the contact's rows,
   * ordered newest first. For example, with ten rows and offset 4 it yields the fifth-newest
   * timestamp. With offset 10 or more no row comes back, so the query result is empty.
   */
  public fun selectCompactionBoundary(contactId: String, offset: Long): Query<Long> = SelectCompactionBoundaryQuery(contactId, offset) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the contact's rows with timestampMs strictly below boundaryMs, oldest first. A row
   * exactly at the boundary is excluded, so passing the result of selectCompactionBoundary leaves
   * that row and all newer ones out.
   */
  public fun <T : Any> selectOlderThan(
    contactId: String,
    boundaryMs: Long,
    mapper: (
      id: String,
      contactId: String,
      channelId: String?,
      timestampMs: Long,
      temperature: Double?,
      relativeHumidity: Double?,
      barometricPressure: Double?,
      iaq: Long?,
      rxSnr: Double?,
      windSpeed: Double?,
      windGust: Double?,
      windDirection: Long?,
      rain1h: Double?,
      rain24h: Double?,
    ) -> T,
  ): Query<T> = SelectOlderThanQuery(contactId, boundaryMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getDouble(8),
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getLong(11),
      cursor.getDouble(12),
      cursor.getDouble(13)
    )
  }

  public fun selectOlderThan(contactId: String, boundaryMs: Long): Query<EnvironmentMetricsHistoryEntity> = selectOlderThan(contactId, boundaryMs) { id, contactId_, channelId, timestampMs, temperature, relativeHumidity, barometricPressure, iaq, rxSnr, windSpeed, windGust, windDirection, rain1h, rain24h ->
    EnvironmentMetricsHistoryEntity(
      id,
      contactId_,
      channelId,
      timestampMs,
      temperature,
      relativeHumidity,
      barometricPressure,
      iaq,
      rxSnr,
      windSpeed,
      windGust,
      windDirection,
      rain1h,
      rain24h
    )
  }

  /**
   * Adds one reading. Any measurement may be null, since a sample need not carry every sensor.
   */
  public fun insert(
    id: String,
    contactId: String,
    channelId: String?,
    timestampMs: Long,
    temperature: Double?,
    relativeHumidity: Double?,
    barometricPressure: Double?,
    iaq: Long?,
    rxSnr: Double?,
    windSpeed: Double?,
    windGust: Double?,
    windDirection: Long?,
    rain1h: Double?,
    rain24h: Double?,
  ) {
    // INSERT OR IGNORE skips a row that breaks a uniqueness constraint without raising an error.
    // Listeners are still notified in that case.
    driver.execute(1_272_690_314,
        """
        |INSERT OR IGNORE INTO EnvironmentMetricsHistoryEntity
        |(id, contactId, channelId, timestampMs, temperature, relativeHumidity, barometricPressure, iaq, rxSnr,
        | windSpeed, windGust, windDirection, rain1h, rain24h)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          // Bind positions are zero-based and must follow the column list in the SQL exactly. The
          // nullable values bind as SQL NULL when absent.
          bindString(0, id)
          bindString(1, contactId)
          bindString(2, channelId)
          bindLong(3, timestampMs)
          bindDouble(4, temperature)
          bindDouble(5, relativeHumidity)
          bindDouble(6, barometricPressure)
          bindLong(7, iaq)
          bindDouble(8, rxSnr)
          bindDouble(9, windSpeed)
          bindDouble(10, windGust)
          bindLong(11, windDirection)
          bindDouble(12, rain1h)
          bindDouble(13, rain24h)
        }
    // Notifies with the same number passed to execute. Queries listening on the emitted table name
    // re-run.
    notifyQueries(1_272_690_314) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Deletes the listed rows, but only those that also belong to contactId, so ids of other
   * contacts are left alone.
   */
  public fun deleteByIds(contactId: String, ids: Collection<String>) {
    // Builds one placeholder per id, so three ids give a list of three question marks for the IN
    // clause.
    val idsIndexes = createArguments(count = ids.size)
    // The identifier is null because the SQL text changes with the number of ids, so no single
    // statement can be reused for every call.
    driver.execute(null, """
        |DELETE FROM EnvironmentMetricsHistoryEntity
        |WHERE contactId = ? AND id IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
      // The contact takes position 0, which shifts every id to index + 1. The total argument count
      // passed above is therefore 1 + ids.size.
      bindString(0, contactId)
      ids.forEachIndexed { index, id ->
          bindString(index + 1, id)
      }
    }
    notifyQueries(698_696_389) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Keeps only the keep newest rows of the contact and deletes the rest. With five rows and keep =
   * 3, the two oldest go. Keep = 0 deletes all of them, and in SQLite a negative LIMIT means no
   * limit, so nothing is deleted.
   */
  public fun trimByCount(contactId: String, keep: Long) {
    driver.execute(790_287_173,
        """
        |DELETE FROM EnvironmentMetricsHistoryEntity
        |WHERE contactId = ? AND id NOT IN (
        |    SELECT id FROM EnvironmentMetricsHistoryEntity WHERE contactId = ?
        |    ORDER BY timestampMs DESC LIMIT ?
        |)
        """.trimMargin(), 3) {
          // contactId is bound twice, once for the outer DELETE and once for the inner SELECT, so
          // only the contact's own rows are ranked and deleted.
          bindString(0, contactId)
          bindString(1, contactId)
          bindLong(2, keep)
        }
    notifyQueries(790_287_173) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Deletes the contact's rows older than cutoffMs. A row stamped exactly at cutoffMs is kept
   * because the comparison is strict.
   */
  public fun trimByAge(contactId: String, cutoffMs: Long) {
    driver.execute(-1_380_183_883,
        """
        |DELETE FROM EnvironmentMetricsHistoryEntity
        |WHERE contactId = ? AND timestampMs < ?
        """.trimMargin(), 2) {
          bindString(0, contactId)
          bindLong(1, cutoffMs)
        }
    notifyQueries(-1_380_183_883) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Removes every history row of one contact and leaves other contacts untouched.
   */
  public fun deleteForContact(contactId: String) {
    driver.execute(-590_637_645, """DELETE FROM EnvironmentMetricsHistoryEntity WHERE contactId = ?""",
        1) {
          bindString(0, contactId)
        }
    notifyQueries(-590_637_645) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Moves all history rows from oldId to newId. The new id comes first because it fills the SET
   * placeholder, which appears before the WHERE placeholder.
   */
  public fun renameContactId(newId: String, oldId: String) {
    driver.execute(1_464_376_076, """UPDATE EnvironmentMetricsHistoryEntity SET contactId = ? WHERE contactId = ?""",
        2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(1_464_376_076) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Clears the whole table and takes no arguments. Listeners on every query here are notified.
   */
  public fun deleteAll() {
    driver.execute(-1_228_323_195, """DELETE FROM EnvironmentMetricsHistoryEntity""", 0)
    notifyQueries(-1_228_323_195) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Carries the contact and limit so the query can be re-run with the same arguments whenever it
   * is notified.
   */
  private inner class SelectForContactQuery<out T : Any>(
    public val contactId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes under the table name, so a write to any row of the table, for any contact,
     * triggers a re-run.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    /**
     * The SQL is fixed, so a constant identifier is passed, unlike the queries whose text varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_257_378_756,
        """SELECT EnvironmentMetricsHistoryEntity.id, EnvironmentMetricsHistoryEntity.contactId, EnvironmentMetricsHistoryEntity.channelId, EnvironmentMetricsHistoryEntity.timestampMs, EnvironmentMetricsHistoryEntity.temperature, EnvironmentMetricsHistoryEntity.relativeHumidity, EnvironmentMetricsHistoryEntity.barometricPressure, EnvironmentMetricsHistoryEntity.iaq, EnvironmentMetricsHistoryEntity.rxSnr, EnvironmentMetricsHistoryEntity.windSpeed, EnvironmentMetricsHistoryEntity.windGust, EnvironmentMetricsHistoryEntity.windDirection, EnvironmentMetricsHistoryEntity.rain1h, EnvironmentMetricsHistoryEntity.rain24h FROM EnvironmentMetricsHistoryEntity WHERE contactId = ?
    |ORDER BY timestampMs DESC LIMIT ?""".trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindLong(1, limit)
    }

    /**
     * The text identifies this query by its .sq file and query name.
     */
    override fun toString(): String = "EnvironmentMetricsHistory.sq:selectForContact"
  }

  /**
   * Holds a nullable channel, which decides the comparison operator each time the query runs.
   */
  private inner class SelectForChannelQuery<out T : Any>(
    public val channelId: String?,
    public val sinceMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    /**
     * Because the SQL text differs between the null and non-null cases, executeQuery gets a null
     * identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // A null channel id only matches with IS, not with =
      val channelIdCondition = if (channelId == null) "IS" else "="
      return driver.executeQuery(null, """
      |SELECT EnvironmentMetricsHistoryEntity.id, EnvironmentMetricsHistoryEntity.contactId, EnvironmentMetricsHistoryEntity.channelId, EnvironmentMetricsHistoryEntity.timestampMs, EnvironmentMetricsHistoryEntity.temperature, EnvironmentMetricsHistoryEntity.relativeHumidity, EnvironmentMetricsHistoryEntity.barometricPressure, EnvironmentMetricsHistoryEntity.iaq, EnvironmentMetricsHistoryEntity.rxSnr, EnvironmentMetricsHistoryEntity.windSpeed, EnvironmentMetricsHistoryEntity.windGust, EnvironmentMetricsHistoryEntity.windDirection, EnvironmentMetricsHistoryEntity.rain1h, EnvironmentMetricsHistoryEntity.rain24h FROM EnvironmentMetricsHistoryEntity
      |WHERE channelId $channelIdCondition ? AND timestampMs >= ?
      |ORDER BY timestampMs ASC
      """.trimMargin(), mapper, 2) {
        // When the channel is null this binds NULL, and paired with IS it matches the null-channel
        // rows.
        bindString(0, channelId)
        bindLong(1, sinceMs)
      }
    }

    override fun toString(): String = "EnvironmentMetricsHistory.sq:selectForChannel"
  }

  /**
   * Keeps the requested channel ids. Their count sets the number of placeholders and bound
   * arguments on every run.
   */
  private inner class SelectLatestByChannelQuery<out T : Any>(
    public val channelIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    /**
     * Each channel gets one row: timestampMs is the newest timestamp of any of its rows, and each
     * metric is taken from the newest row where that metric is not null. For example, a row at 100
     * with temperature 20 and no humidity, plus a row at 200 with humidity 50 and no temperature,
     * gives timestampMs 200, temperature 20 and humidity 50, so the values can come from different
     * rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per requested channel. Channels with no stored rows simply produce no
      // output row.
      val channelIdsIndexes = createArguments(count = channelIds.size)
      return driver.executeQuery(null, """
          |SELECT e.channelId AS channelId,
          |       MAX(e.timestampMs) AS timestampMs,
          |       (SELECT t.temperature FROM EnvironmentMetricsHistoryEntity t
          |         WHERE t.channelId = e.channelId AND t.temperature IS NOT NULL
          |         ORDER BY t.timestampMs DESC LIMIT 1) AS temperature,
          |       (SELECT t.relativeHumidity FROM EnvironmentMetricsHistoryEntity t
          |         WHERE t.channelId = e.channelId AND t.relativeHumidity IS NOT NULL
          |         ORDER BY t.timestampMs DESC LIMIT 1) AS relativeHumidity,
          |       (SELECT t.barometricPressure FROM EnvironmentMetricsHistoryEntity t
          |         WHERE t.channelId = e.channelId AND t.barometricPressure IS NOT NULL
          |         ORDER BY t.timestampMs DESC LIMIT 1) AS barometricPressure,
          |       (SELECT t.iaq FROM EnvironmentMetricsHistoryEntity t
          |         WHERE t.channelId = e.channelId AND t.iaq IS NOT NULL
          |         ORDER BY t.timestampMs DESC LIMIT 1) AS iaq,
          |       (SELECT t.windSpeed FROM EnvironmentMetricsHistoryEntity t
          |         WHERE t.channelId = e.channelId AND t.windSpeed IS NOT NULL
          |         ORDER BY t.timestampMs DESC LIMIT 1) AS windSpeed,
          |       (SELECT t.rain24h FROM EnvironmentMetricsHistoryEntity t
          |         WHERE t.channelId = e.channelId AND t.rain24h IS NOT NULL
          |         ORDER BY t.timestampMs DESC LIMIT 1) AS rain24h
          |FROM EnvironmentMetricsHistoryEntity e
          |WHERE e.channelId IN $channelIdsIndexes
          |GROUP BY e.channelId
          """.trimMargin(), mapper, channelIds.size) {
            // Binding starts at index 0 because the channel list is the only argument.
            channelIds.forEachIndexed { index, channelId ->
              bindString(index, channelId)
            }
      }
    }

    override fun toString(): String = "EnvironmentMetricsHistory.sq:selectLatestByChannel"
  }

  /**
   * The generic mapper is always given a Long reader by selectCompactionBoundary, which treats the
   * timestamp as non-null.
   */
  private inner class SelectCompactionBoundaryQuery<out T : Any>(
    public val contactId: String,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    /**
     * OFFSET skips the first offset rows of the newest-first order, and LIMIT 1 then takes the
     * next one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_955_989_756,
        """SELECT timestampMs FROM EnvironmentMetricsHistoryEntity
    |WHERE contactId = ?
    |ORDER BY timestampMs DESC LIMIT 1 OFFSET ?""".trimMargin(), mapper, 2) {
      bindString(0, contactId)
      bindLong(1, offset)
    }

    override fun toString(): String = "EnvironmentMetricsHistory.sq:selectCompactionBoundary"
  }

  /**
   * Holds the contact and the exclusive boundary for selectOlderThan.
   */
  private inner class SelectOlderThanQuery<out T : Any>(
    public val contactId: String,
    public val boundaryMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("EnvironmentMetricsHistoryEntity", listener = listener)
    }

    /**
     * Ascending order returns the oldest rows first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(69_628_552,
        """SELECT EnvironmentMetricsHistoryEntity.id, EnvironmentMetricsHistoryEntity.contactId, EnvironmentMetricsHistoryEntity.channelId, EnvironmentMetricsHistoryEntity.timestampMs, EnvironmentMetricsHistoryEntity.temperature, EnvironmentMetricsHistoryEntity.relativeHumidity, EnvironmentMetricsHistoryEntity.barometricPressure, EnvironmentMetricsHistoryEntity.iaq, EnvironmentMetricsHistoryEntity.rxSnr, EnvironmentMetricsHistoryEntity.windSpeed, EnvironmentMetricsHistoryEntity.windGust, EnvironmentMetricsHistoryEntity.windDirection, EnvironmentMetricsHistoryEntity.rain1h, EnvironmentMetricsHistoryEntity.rain24h FROM EnvironmentMetricsHistoryEntity
    |WHERE contactId = ? AND timestampMs < ?
    |ORDER BY timestampMs ASC""".trimMargin(), mapper, 2) {
      // Positions 0 and 1 follow the two placeholders in the WHERE clause.
      bindString(0, contactId)
      bindLong(1, boundaryMs)
    }

    override fun toString(): String = "EnvironmentMetricsHistory.sq:selectOlderThan"
  }
}
