/*
 * Wraps every SQL statement against NetworkChannelEntity, which holds per-network, per-channel
 * settings, and also rewrites channel keys in MessageEntity, ActivityEntity and
 * EnvironmentMetricsHistoryEntity. Reads return SQLDelight Query objects that run their SQL
 * through the shared driver and re-run for listeners registered on NetworkChannelEntity. Every
 * write runs through the same driver and then calls notifyQueries with the table it changed, which
 * is what makes those listeners fire. Row ids and the channelId keys of the other tables share the
 * form 'nc:' + networkId + ':' + channelId. Merging networks or channels is therefore a sequence
 * of copy, fold, key-rewrite and delete calls, and the delete must come last because the others
 * read the old rows. Flags such as isMuted and isTelemetryChannel are stored as Long, with 1
 * meaning set.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies transaction and notifyQueries, and the driver passed in is the only
 * connection that every statement here uses.
 */
public class NetworkChannelQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper's parameters follow the SELECT list, and the cursor is read by position 0 to 9, so
   * adding or reordering a column means changing both. The !! asserts non-null for the seven
   * columns the mapper types as non-null; only meshtasticHopLimit, meshcoreRegion and aprsPath may
   * come back null. The table list given to Query makes it re-run on NetworkChannelEntity
   * notifications.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    networkId: String,
    channelId: String,
    notificationLevel: Long,
    isMuted: Long,
    createdMs: Long,
    meshtasticHopLimit: Long?,
    meshcoreRegion: String?,
    isTelemetryChannel: Long,
    aprsPath: String?,
  ) -> T): Query<T> = Query(1318376353, arrayOf("NetworkChannelEntity"), driver, "NetworkChannel.sq",
      "selectAll", "SELECT NetworkChannelEntity.id, NetworkChannelEntity.networkId, NetworkChannelEntity.channelId, NetworkChannelEntity.notificationLevel, NetworkChannelEntity.isMuted, NetworkChannelEntity.createdMs, NetworkChannelEntity.meshtasticHopLimit, NetworkChannelEntity.meshcoreRegion, NetworkChannelEntity.isTelemetryChannel, NetworkChannelEntity.aprsPath FROM NetworkChannelEntity") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * Passes NetworkChannelEntity's constructor as the mapper, with its arguments in the same order
   * as the columns.
   */
  public fun selectAll(): Query<NetworkChannelEntity> = selectAll { id, networkId, channelId,
      notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion,
      isTelemetryChannel, aprsPath ->
    NetworkChannelEntity(
      id,
      networkId,
      channelId,
      notificationLevel,
      isMuted,
      createdMs,
      meshtasticHopLimit,
      meshcoreRegion,
      isTelemetryChannel,
      aprsPath
    )
  }

  /**
   * Uses the same positional mapping as selectAll, but the SQL and listener wiring live in
   * SelectByNetworkQuery, which binds networkId each time it executes. It returns every row whose
   * networkId matches, or an empty result if there are none.
   */
  public fun <T : Any> selectByNetwork(networkId: String, mapper: (
    id: String,
    networkId: String,
    channelId: String,
    notificationLevel: Long,
    isMuted: Long,
    createdMs: Long,
    meshtasticHopLimit: Long?,
    meshcoreRegion: String?,
    isTelemetryChannel: Long,
    aprsPath: String?,
  ) -> T): Query<T> = SelectByNetworkQuery(networkId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * The lambda parameter is named networkId_ so that it does not shadow the function's networkId
   * argument.
   */
  public fun selectByNetwork(networkId: String): Query<NetworkChannelEntity> = selectByNetwork(networkId) { id, networkId_, channelId, notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion, isTelemetryChannel, aprsPath ->
    NetworkChannelEntity(
      id,
      networkId_,
      channelId,
      notificationLevel,
      isMuted,
      createdMs,
      meshtasticHopLimit,
      meshcoreRegion,
      isTelemetryChannel,
      aprsPath
    )
  }

  /**
   * Matches on the row id, which the copy statements build as 'nc:' + networkId + ':' + channelId.
   * An unknown id gives an empty result rather than an error.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    networkId: String,
    channelId: String,
    notificationLevel: Long,
    isMuted: Long,
    createdMs: Long,
    meshtasticHopLimit: Long?,
    meshcoreRegion: String?,
    isTelemetryChannel: Long,
    aprsPath: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * id_ avoids shadowing the id argument, in the same way networkId_ does in selectByNetwork.
   */
  public fun selectById(id: String): Query<NetworkChannelEntity> = selectById(id) { id_, networkId, channelId, notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion, isTelemetryChannel, aprsPath ->
    NetworkChannelEntity(
      id_,
      networkId,
      channelId,
      notificationLevel,
      isMuted,
      createdMs,
      meshtasticHopLimit,
      meshcoreRegion,
      isTelemetryChannel,
      aprsPath
    )
  }

  /**
   * Matches only rows whose isTelemetryChannel equals exactly 1, so a row given any other non-zero
   * value through setTelemetryChannel is not returned.
   */
  public fun selectTelemetryChannelIds(): Query<String> = Query(-1999395506, arrayOf("NetworkChannelEntity"), driver, "NetworkChannel.sq", "selectTelemetryChannelIds", "SELECT id FROM NetworkChannelEntity WHERE isTelemetryChannel = 1") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Writes only these six columns, so meshtasticHopLimit, meshcoreRegion, isTelemetryChannel and
   * aprsPath take whatever the table supplies by default. With INSERT OR IGNORE, a row that the
   * table's constraints reject is skipped without raising an error.
   */
  public fun insertOrIgnore(
    id: String,
    networkId: String,
    channelId: String,
    notificationLevel: Long,
    isMuted: Long,
    createdMs: Long,
  ) {
    driver.execute(-1691801518, """
        |INSERT OR IGNORE INTO NetworkChannelEntity (id, networkId, channelId, notificationLevel, isMuted, createdMs)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Bind indices are zero-based and follow the placeholder order of the VALUES list.
          bindString(0, id)
          bindString(1, networkId)
          bindString(2, channelId)
          bindLong(3, notificationLevel)
          bindLong(4, isMuted)
          bindLong(5, createdMs)
        }
    // Runs after execute, so listeners re-query only once the write has happened; it notifies even
    // when IGNORE skipped the insert.
    notifyQueries(-1691801518) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Stores level and isMuted exactly as given. Only the fold statements derive isMuted from the
   * level, so this call can store the two in any combination.
   */
  public fun setNotificationLevel(
    level: Long,
    isMuted: Long,
    id: String,
  ) {
    driver.execute(-2111873285, "UPDATE NetworkChannelEntity SET notificationLevel = ?, isMuted = ? WHERE id = ?", 3) {
          bindLong(0, level)
          bindLong(1, isMuted)
          bindString(2, id)
        }
    notifyQueries(-2111873285) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * A null hopLimit is bound as SQL NULL, which clears the value, and the selects then pass null
   * to the mapper for that column. setMeshcoreRegion and setAprsPath follow the same rule for
   * their nullable text columns.
   */
  public fun setMeshtasticHopLimit(hopLimit: Long?, id: String) {
    driver.execute(-1373280763, "UPDATE NetworkChannelEntity SET meshtasticHopLimit = ? WHERE id = ?", 2) {
          bindLong(0, hopLimit)
          bindString(1, id)
        }
    notifyQueries(-1373280763) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  public fun setMeshcoreRegion(region: String?, id: String) {
    driver.execute(542667454, "UPDATE NetworkChannelEntity SET meshcoreRegion = ? WHERE id = ?", 2) {
          bindString(0, region)
          bindString(1, id)
        }
    notifyQueries(542667454) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  public fun setAprsPath(path: String?, id: String) {
    driver.execute(-1306350829, "UPDATE NetworkChannelEntity SET aprsPath = ? WHERE id = ?", 2) {
          bindString(0, path)
          bindString(1, id)
        }
    notifyQueries(-1306350829) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * enabled is stored as given, but selectTelemetryChannelIds returns a row only when this value
   * is 1.
   */
  public fun setTelemetryChannel(enabled: Long, id: String) {
    driver.execute(1484120360, "UPDATE NetworkChannelEntity SET isTelemetryChannel = ? WHERE id = ?", 2) {
          bindLong(0, enabled)
          bindString(1, id)
        }
    notifyQueries(1484120360) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * An unknown id deletes nothing, yet listeners are still notified and re-query.
   */
  public fun deleteById(id: String) {
    driver.execute(1340580609, "DELETE FROM NetworkChannelEntity WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(1340580609) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * copyForMerge and foldForMerge both read the old network's rows, so this delete must run after
   * them or the old network's settings are lost.
   */
  public fun deleteByNetwork(networkId: String) {
    driver.execute(-1058438136, "DELETE FROM NetworkChannelEntity WHERE networkId = ?", 1) {
          bindString(0, networkId)
        }
    notifyQueries(-1058438136) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Duplicates every channel row of oldNetworkId under newNetworkId, keeping channelId and all
   * settings and rebuilding the id as 'nc:' + newNetworkId + ':' + channelId. Example: old network
   * 'A', new network 'B' and channel 'c' give the id 'nc:B:c'. Rows that conflict with an existing
   * row are ignored, and foldForMerge combines settings for those pairs.
   */
  public fun copyForMerge(newNetworkId: String, oldNetworkId: String) {
    driver.execute(-631734936, """
        |INSERT OR IGNORE INTO NetworkChannelEntity (id, networkId, channelId, notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion, isTelemetryChannel, aprsPath)
        |SELECT 'nc:' || ? || ':' || channelId, ?, channelId, notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion, isTelemetryChannel, aprsPath
        |FROM NetworkChannelEntity WHERE networkId = ?
        """.trimMargin(), 3) {
          // newNetworkId is bound twice, once for the id expression and once for the networkId
          // column; the third placeholder selects the source rows.
          bindString(0, newNetworkId)
          bindString(1, newNetworkId)
          bindString(2, oldNetworkId)
        }
    notifyQueries(-631734936) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Does the same copy for a channel rename across every network. Each row with oldChannelId gets
   * a twin with channelId set to newChannelId and id 'nc:' + its own networkId + ':' +
   * newChannelId, with settings unchanged. Conflicting inserts are ignored and left to
   * foldForChannelMerge.
   */
  public fun copyForChannelMerge(newChannelId: String, oldChannelId: String) {
    driver.execute(37704133, """
        |INSERT OR IGNORE INTO NetworkChannelEntity (id, networkId, channelId, notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion, isTelemetryChannel, aprsPath)
        |SELECT 'nc:' || networkId || ':' || ?, networkId, ?, notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion, isTelemetryChannel, aprsPath
        |FROM NetworkChannelEntity WHERE channelId = ?
        """.trimMargin(), 3) {
          bindString(0, newChannelId)
          bindString(1, newChannelId)
          bindString(2, oldChannelId)
        }
    notifyQueries(37704133) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * In each network that holds both channels, merges the old channel's settings into the new
   * channel's row. notificationLevel becomes the smaller of the two, isMuted is set to 1 exactly
   * when that merged level is 3, and isTelemetryChannel becomes the larger value. The MIN
   * expression is repeated for isMuted because every SET expression in one UPDATE reads the row's
   * pre-update values. Example: a new row at level 3 and an old row at level 1 give level 1 and
   * isMuted 0, while both at 3 give level 3 and isMuted 1.
   */
  public fun foldForChannelMerge(oldChannelId: String, newChannelId: String) {
    driver.execute(-1482699847, """
        |UPDATE NetworkChannelEntity
        |SET notificationLevel = MIN(
        |        notificationLevel,
        |        COALESCE((SELECT o.notificationLevel FROM NetworkChannelEntity o
        |                  WHERE o.channelId = ? AND o.networkId = NetworkChannelEntity.networkId),
        |                 notificationLevel)
        |    ),
        |    isMuted = CASE WHEN MIN(
        |        notificationLevel,
        |        COALESCE((SELECT o.notificationLevel FROM NetworkChannelEntity o
        |                  WHERE o.channelId = ? AND o.networkId = NetworkChannelEntity.networkId),
        |                 notificationLevel)
        |    ) = 3 THEN 1 ELSE 0 END,
        |    -- MAX, for the mirror of the reason notificationLevel takes MIN: losing a
        |    -- view mode the user explicitly turned on is worse than keeping one they
        |    -- can turn back off in a tap.
        |    isTelemetryChannel = MAX(
        |        isTelemetryChannel,
        |        COALESCE((SELECT o.isTelemetryChannel FROM NetworkChannelEntity o
        |                  WHERE o.channelId = ? AND o.networkId = NetworkChannelEntity.networkId),
        |                 isTelemetryChannel)
        |    )
        |WHERE channelId = ?
        |  AND networkId IN (SELECT networkId FROM NetworkChannelEntity WHERE channelId = ?)
        """.trimMargin(), 5) {
          // Four bindings are oldChannelId: three for the correlated subqueries and one for the IN
          // filter, which limits the update to networks that also hold the old channel. Only the
          // fourth placeholder, the outer WHERE, takes newChannelId.
          bindString(0, oldChannelId)
          bindString(1, oldChannelId)
          bindString(2, oldChannelId)
          bindString(3, newChannelId)
          bindString(4, oldChannelId)
        }
    notifyQueries(-1482699847) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Drops the channel's rows in every network. copyForChannelMerge and foldForChannelMerge read
   * these rows, so they must run before this.
   */
  public fun deleteByChannel(channelId: String) {
    driver.execute(2131994333, "DELETE FROM NetworkChannelEntity WHERE channelId = ?", 1) {
          bindString(0, channelId)
        }
    notifyQueries(2131994333) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Copies the single row for (networkId, oldChannelId) to (networkId, newChannelId) with the id
   * 'nc:' + networkId + ':' + newChannelId, keeping its settings; other networks' rows for
   * oldChannelId are left alone. If the insert conflicts with an existing row it is ignored, and
   * foldForNetworkRepoint merges the settings instead.
   */
  public fun copyForNetworkRepoint(
    networkId: String,
    newChannelId: String,
    oldChannelId: String,
  ) {
    driver.execute(1127397887, """
        |INSERT OR IGNORE INTO NetworkChannelEntity (id, networkId, channelId, notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion, isTelemetryChannel, aprsPath)
        |SELECT 'nc:' || ? || ':' || ?, ?, ?, notificationLevel, isMuted, createdMs, meshtasticHopLimit, meshcoreRegion, isTelemetryChannel, aprsPath
        |FROM NetworkChannelEntity WHERE networkId = ? AND channelId = ?
        """.trimMargin(), 6) {
          // networkId fills three placeholders (the id prefix, the networkId column and the source
          // filter) and newChannelId fills two; only the last placeholder binds oldChannelId.
          bindString(0, networkId)
          bindString(1, newChannelId)
          bindString(2, networkId)
          bindString(3, newChannelId)
          bindString(4, networkId)
          bindString(5, oldChannelId)
        }
    notifyQueries(1127397887) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Applies the same MIN/MAX fold as foldForChannelMerge, confined to one network: the subqueries
   * read the (networkId, oldChannelId) row and the update touches only (networkId, newChannelId).
   * With no old row, COALESCE leaves the level and telemetry flag unchanged, but isMuted is still
   * rewritten from the level. A target row at level 3 therefore ends with isMuted 1, and at any
   * other level with 0.
   */
  public fun foldForNetworkRepoint(
    oldChannelId: String,
    networkId: String,
    newChannelId: String,
  ) {
    driver.execute(308053747, """
        |UPDATE NetworkChannelEntity
        |SET notificationLevel = MIN(
        |        notificationLevel,
        |        COALESCE((SELECT o.notificationLevel FROM NetworkChannelEntity o
        |                  WHERE o.channelId = ? AND o.networkId = ?),
        |                 notificationLevel)
        |    ),
        |    isMuted = CASE WHEN MIN(
        |        notificationLevel,
        |        COALESCE((SELECT o.notificationLevel FROM NetworkChannelEntity o
        |                  WHERE o.channelId = ? AND o.networkId = ?),
        |                 notificationLevel)
        |    ) = 3 THEN 1 ELSE 0 END,
        |    isTelemetryChannel = MAX(
        |        isTelemetryChannel,
        |        COALESCE((SELECT o.isTelemetryChannel FROM NetworkChannelEntity o
        |                  WHERE o.channelId = ? AND o.networkId = ?),
        |                 isTelemetryChannel)
        |    )
        |WHERE networkId = ? AND channelId = ?
        """.trimMargin(), 8) {
          // The bindings alternate oldChannelId and networkId for the three subqueries, and the
          // last pair selects the target row.
          bindString(0, oldChannelId)
          bindString(1, networkId)
          bindString(2, oldChannelId)
          bindString(3, networkId)
          bindString(4, oldChannelId)
          bindString(5, networkId)
          bindString(6, networkId)
          bindString(7, newChannelId)
        }
    notifyQueries(308053747) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Removes only the old channel's row in this one network. copyForNetworkRepoint and
   * foldForNetworkRepoint both read that row, so this call comes after them.
   */
  public fun deleteForNetworkRepoint(networkId: String, oldChannelId: String) {
    driver.execute(1428561801, "DELETE FROM NetworkChannelEntity WHERE networkId = ? AND channelId = ?", 2) {
          bindString(0, networkId)
          bindString(1, oldChannelId)
        }
    notifyQueries(1428561801) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Rewrites every MessageEntity channelId that equals exactly 'nc:' + networkId + ':' +
   * oldChannelId to the key built from newChannelId. Only MessageEntity listeners are notified;
   * NetworkChannelEntity queries do not re-run from this call.
   */
  public fun reassignMessageKeysForNetworkRepoint(
    networkId: String,
    newChannelId: String,
    oldChannelId: String,
  ) {
    driver.execute(-229583645, """
    |UPDATE MessageEntity
    |SET channelId = 'nc:' || ? || ':' || ?
    |WHERE channelId = 'nc:' || ? || ':' || ?
    """.trimMargin(), 4) {
      bindString(0, networkId)
      bindString(1, newChannelId)
      bindString(2, networkId)
      bindString(3, oldChannelId)
    }
    notifyQueries(-229583645) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Applies the same exact-key rewrite to ActivityEntity and notifies only that table.
   */
  public fun reassignActivityKeysForNetworkRepoint(
    networkId: String,
    newChannelId: String,
    oldChannelId: String,
  ) {
    driver.execute(-1237896241, """
    |UPDATE ActivityEntity
    |SET channelId = 'nc:' || ? || ':' || ?
    |WHERE channelId = 'nc:' || ? || ':' || ?
    """.trimMargin(), 4) {
      bindString(0, networkId)
      bindString(1, newChannelId)
      bindString(2, networkId)
      bindString(3, oldChannelId)
    }
    notifyQueries(-1237896241) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Applies the same exact-key rewrite to EnvironmentMetricsHistoryEntity and notifies only that
   * table.
   */
  public fun reassignEnvironmentKeysForNetworkRepoint(
    networkId: String,
    newChannelId: String,
    oldChannelId: String,
  ) {
    driver.execute(-1051967657, """
    |UPDATE EnvironmentMetricsHistoryEntity
    |SET channelId = 'nc:' || ? || ':' || ?
    |WHERE channelId = 'nc:' || ? || ':' || ?
    """.trimMargin(), 4) {
      bindString(0, networkId)
      bindString(1, newChannelId)
      bindString(2, networkId)
      bindString(3, oldChannelId)
    }
    notifyQueries(-1051967657) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * Selects keys in every network that start with 'nc:' and end with ':' + oldChannelId, where %
   * in the LIKE pattern spans any networkId. substr() then cuts oldChannelId off the end of the key
   * and newChannelId is appended, so 'nc:N1:old' becomes 'nc:N1:new' and the networkId is kept as
   * it is. A null oldChannelId makes the pattern NULL, so no row matches.
   */
  public fun reassignMessageKeysForChannelMerge(oldChannelId: String?, newChannelId: String?) {
    driver.execute(791598505, """
    |UPDATE MessageEntity
    |SET channelId = substr(channelId, 1, length(channelId) - length(?)) || ?
    |WHERE channelId LIKE 'nc:%:' || ?
    """.trimMargin(), 3) {
      // The first binding measures the suffix to cut, the second is appended, and the third builds
      // the LIKE suffix, which is why oldChannelId is bound twice.
      bindString(0, oldChannelId)
      bindString(1, newChannelId)
      bindString(2, oldChannelId)
    }
    notifyQueries(791598505) { emit ->
      emit("MessageEntity")
    }
  }

  /**
   * Applies the same LIKE and suffix rewrite to ActivityEntity keys.
   */
  public fun reassignActivityKeysForChannelMerge(oldChannelId: String?, newChannelId: String?) {
    driver.execute(817364885, """
    |UPDATE ActivityEntity
    |SET channelId = substr(channelId, 1, length(channelId) - length(?)) || ?
    |WHERE channelId LIKE 'nc:%:' || ?
    """.trimMargin(), 3) {
      bindString(0, oldChannelId)
      bindString(1, newChannelId)
      bindString(2, oldChannelId)
    }
    notifyQueries(817364885) { emit ->
      emit("ActivityEntity")
    }
  }

  /**
   * Applies the same LIKE and suffix rewrite to EnvironmentMetricsHistoryEntity keys.
   */
  public fun reassignEnvironmentKeysForChannelMerge(oldChannelId: String?, newChannelId: String?) {
    driver.execute(254430493, """
    |UPDATE EnvironmentMetricsHistoryEntity
    |SET channelId = substr(channelId, 1, length(channelId) - length(?)) || ?
    |WHERE channelId LIKE 'nc:%:' || ?
    """.trimMargin(), 3) {
      bindString(0, oldChannelId)
      bindString(1, newChannelId)
      bindString(2, oldChannelId)
    }
    notifyQueries(254430493) { emit ->
      emit("EnvironmentMetricsHistoryEntity")
    }
  }

  /**
   * For each channel the two networks share, the newNetworkId row takes the lower
   * notificationLevel, isMuted 1 only when the merged level is 3, and the higher
   * isTelemetryChannel. The subqueries match the oldNetworkId row on the same channelId. Example:
   * old network channel 'c' at level 0 with telemetry 1, and new network 'c' at level 2 with
   * telemetry 0, leave the new row at level 0, isMuted 0 and telemetry 1.
   */
  public fun foldForMerge(oldNetworkId: String, newNetworkId: String) {
    driver.execute(-156594700, """
        |UPDATE NetworkChannelEntity
        |SET notificationLevel = MIN(
        |        notificationLevel,
        |        COALESCE((SELECT o.notificationLevel FROM NetworkChannelEntity o
        |                  WHERE o.networkId = ? AND o.channelId = NetworkChannelEntity.channelId),
        |                 notificationLevel)
        |    ),
        |    isMuted = CASE WHEN MIN(
        |        notificationLevel,
        |        COALESCE((SELECT o.notificationLevel FROM NetworkChannelEntity o
        |                  WHERE o.networkId = ? AND o.channelId = NetworkChannelEntity.channelId),
        |                 notificationLevel)
        |    ) = 3 THEN 1 ELSE 0 END,
        |    -- MAX for the same reason as foldForChannelMerge above.
        |    isTelemetryChannel = MAX(
        |        isTelemetryChannel,
        |        COALESCE((SELECT o.isTelemetryChannel FROM NetworkChannelEntity o
        |                  WHERE o.networkId = ? AND o.channelId = NetworkChannelEntity.channelId),
        |                 isTelemetryChannel)
        |    )
        |WHERE networkId = ?
        |  AND channelId IN (SELECT channelId FROM NetworkChannelEntity WHERE networkId = ?)
        """.trimMargin(), 5) {
          // Placeholder order: three oldNetworkId values for the subqueries, newNetworkId for the
          // outer WHERE, then oldNetworkId again for the IN filter that limits the update to
          // shared channels.
          bindString(0, oldNetworkId)
          bindString(1, oldNetworkId)
          bindString(2, oldNetworkId)
          bindString(3, newNetworkId)
          bindString(4, oldNetworkId)
        }
    notifyQueries(-156594700) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Clears the whole table with zero parameters and no bind block; keys in the other tables are
   * left as they are.
   */
  public fun deleteAll() {
    driver.execute(-1619324782, "DELETE FROM NetworkChannelEntity", 0)
    notifyQueries(-1619324782) { emit ->
      emit("NetworkChannelEntity")
    }
  }

  /**
   * Holds the bound id and runs the statement on each execute, so a re-run after a notification
   * reads fresh data. Listeners attach to the whole NetworkChannelEntity table, so any write to
   * the table triggers a re-query, not only a write to this id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("NetworkChannelEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NetworkChannelEntity", listener = listener)
    }

    /**
     * The SELECT list must keep the order that the positional mapper in selectById reads.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2079964718, "SELECT NetworkChannelEntity.id, NetworkChannelEntity.networkId, NetworkChannelEntity.channelId, NetworkChannelEntity.notificationLevel, NetworkChannelEntity.isMuted, NetworkChannelEntity.createdMs, NetworkChannelEntity.meshtasticHopLimit, NetworkChannelEntity.meshcoreRegion, NetworkChannelEntity.isTelemetryChannel, NetworkChannelEntity.aprsPath FROM NetworkChannelEntity WHERE id = ?", mapper, 1) {
      bindString(0, id)
    }

    /**
     * Identifies the query by its .sq file name and query label.
     */
    override fun toString(): String = "NetworkChannel.sq:selectById"
  }

  /**
   * Built like SelectByIdQuery but filtered by networkId, so it too is notified on any write to
   * the table, whatever the network.
   */
  private inner class SelectByNetworkQuery<out T : Any>(
    public val networkId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("NetworkChannelEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("NetworkChannelEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1910669271, "SELECT NetworkChannelEntity.id, NetworkChannelEntity.networkId, NetworkChannelEntity.channelId, NetworkChannelEntity.notificationLevel, NetworkChannelEntity.isMuted, NetworkChannelEntity.createdMs, NetworkChannelEntity.meshtasticHopLimit, NetworkChannelEntity.meshcoreRegion, NetworkChannelEntity.isTelemetryChannel, NetworkChannelEntity.aprsPath FROM NetworkChannelEntity WHERE networkId = ?", mapper, 1) {
      bindString(0, networkId)
    }

    override fun toString(): String = "NetworkChannel.sq:selectByNetwork"
  }
}
