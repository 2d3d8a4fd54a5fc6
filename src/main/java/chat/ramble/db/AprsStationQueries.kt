/*
 * Reads, writes and deletes APRS station rows in the AprsStationEntity table through a SQLDelight
 * SqlDriver, with each row keyed by identityId. The read methods return lazy Query objects: a
 * caller-supplied mapper gets the eleven columns in SELECT order, and the plain overloads pass
 * AprsStationEntity's constructor as that mapper. Every write runs its statement first and then
 * calls notifyQueries for the table name "AprsStationEntity". Any Query listening on that same
 * name is then re-run, which keeps observers current.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class AprsStationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so index 0 is identityId and index 10 is noGate, matching the
   * SELECT list. The `!!` on columns 0–3, 6 and 8–10 throws if that column is NULL. fixedLatE7,
   * fixedLonE7 and beaconIntervalS pass null through.
   */
  public fun <T : Any> selectAll(mapper: (
    identityId: String,
    ssid: Long,
    symbol: String,
    beaconMode: String,
    fixedLatE7: Long?,
    fixedLonE7: Long?,
    ambiguity: Long,
    beaconIntervalS: Long?,
    statusText: String,
    tocall: String,
    noGate: Long,
  ) -> T): Query<T> = Query(-2_087_266_764, arrayOf("AprsStationEntity"), driver, "AprsStation.sq",
      "selectAll",
      """SELECT AprsStationEntity.identityId, AprsStationEntity.ssid, AprsStationEntity.symbol, AprsStationEntity.beaconMode, AprsStationEntity.fixedLatE7, AprsStationEntity.fixedLonE7, AprsStationEntity.ambiguity, AprsStationEntity.beaconIntervalS, AprsStationEntity.statusText, AprsStationEntity.tocall, AprsStationEntity.noGate FROM AprsStationEntity""", { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }
  )

  /**
   * Uses the generic overload with the entity constructor as the mapper.
   */
  public fun selectAll(): Query<AprsStationEntity> = selectAll { identityId, ssid, symbol,
      beaconMode, fixedLatE7, fixedLonE7, ambiguity, beaconIntervalS, statusText, tocall, noGate ->
    AprsStationEntity(
      identityId,
      ssid,
      symbol,
      beaconMode,
      fixedLatE7,
      fixedLonE7,
      ambiguity,
      beaconIntervalS,
      statusText,
      tocall,
      noGate
    )
  }

  /**
   * Has the same positional mapping as selectAll, but it is built on SelectByIdentityQuery so that
   * identityId is bound when the query executes.
   */
  public fun <T : Any> selectByIdentity(identityId: String, mapper: (
    identityId: String,
    ssid: Long,
    symbol: String,
    beaconMode: String,
    fixedLatE7: Long?,
    fixedLonE7: Long?,
    ambiguity: Long,
    beaconIntervalS: Long?,
    statusText: String,
    tocall: String,
    noGate: Long,
  ) -> T): Query<T> = SelectByIdentityQuery(identityId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * The parameter is renamed identityId_ in the lambda so that it does not shadow the outer
   * identityId argument.
   */
  public fun selectByIdentity(identityId: String): Query<AprsStationEntity> =
      selectByIdentity(identityId) { identityId_, ssid, symbol, beaconMode, fixedLatE7, fixedLonE7,
      ambiguity, beaconIntervalS, statusText, tocall, noGate ->
    AprsStationEntity(
      identityId_,
      ssid,
      symbol,
      beaconMode,
      fixedLatE7,
      fixedLonE7,
      ambiguity,
      beaconIntervalS,
      statusText,
      tocall,
      noGate
    )
  }

  public fun upsert(
    identityId: String,
    ssid: Long,
    symbol: String,
    beaconMode: String,
    fixedLatE7: Long?,
    fixedLonE7: Long?,
    ambiguity: Long,
    beaconIntervalS: Long?,
    statusText: String,
    tocall: String,
    noGate: Long,
  ) {
    // Under INSERT OR REPLACE, a row that conflicts on a unique key is deleted and the new row is
    // inserted. Inserting the same station twice therefore updates it instead of failing.
    driver.execute(788_694_112, """
        |INSERT OR REPLACE INTO AprsStationEntity (
        |    identityId, ssid, symbol, beaconMode, fixedLatE7, fixedLonE7,
        |    ambiguity, beaconIntervalS, statusText, tocall, noGate
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, identityId)
          bindLong(1, ssid)
          bindString(2, symbol)
          bindString(3, beaconMode)
          // Binding a null Long here writes SQL NULL. This is how a station without fixed
          // coordinates or an interval is stored.
          bindLong(4, fixedLatE7)
          bindLong(5, fixedLonE7)
          bindLong(6, ambiguity)
          bindLong(7, beaconIntervalS)
          bindString(8, statusText)
          bindString(9, tocall)
          bindLong(10, noGate)
        }
    // The emitted table name must match the name that listeners register under. Otherwise open
    // queries would not refresh after the write.
    notifyQueries(788_694_112) { emit ->
      emit("AprsStationEntity")
    }
  }

  /**
   * This is a no-op on the table if no row has this identityId, but listeners are still notified.
   */
  public fun deleteByIdentity(identityId: String) {
    driver.execute(-213_253_071, """DELETE FROM AprsStationEntity WHERE identityId = ?""", 1) {
          bindString(0, identityId)
        }
    notifyQueries(-213_253_071) { emit ->
      emit("AprsStationEntity")
    }
  }

  public fun deleteAll() {
    // This statement takes zero parameters, so no binder block is passed.
    driver.execute(-730_000_603, """DELETE FROM AprsStationEntity""", 0)
    notifyQueries(-730_000_603) { emit ->
      emit("AprsStationEntity")
    }
  }

  /**
   * This Query subclass exists so that the identityId argument travels with the query and is bound
   * on each execution, including re-runs after a notification.
   */
  private inner class SelectByIdentityQuery<out T : Any>(
    public val identityId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener subscribes to the whole table, not the single identity, so it is triggered by
     * any write to AprsStationEntity.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AprsStationEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AprsStationEntity", listener = listener)
    }

    /**
     * The statement is rebuilt and the parameter re-bound every time execute runs, so each refresh
     * reads current rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_634_763_330,
        """SELECT AprsStationEntity.identityId, AprsStationEntity.ssid, AprsStationEntity.symbol, AprsStationEntity.beaconMode, AprsStationEntity.fixedLatE7, AprsStationEntity.fixedLonE7, AprsStationEntity.ambiguity, AprsStationEntity.beaconIntervalS, AprsStationEntity.statusText, AprsStationEntity.tocall, AprsStationEntity.noGate FROM AprsStationEntity WHERE identityId = ?""", mapper, 1) {
      bindString(0, identityId)
    }

    override fun toString(): String = "AprsStation.sq:selectByIdentity"
  }
}
