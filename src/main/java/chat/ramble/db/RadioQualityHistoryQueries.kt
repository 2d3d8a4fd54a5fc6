/*
 * Stores and reads timestamped radio-quality samples (noise floor and channel utilization) per
 * network and node in the RadioQualitySampleEntity table. Each write runs one SQL statement
 * through the shared driver and then notifies listeners on that table. The three private Query
 * classes subscribe to the same table name, so any live Query returned here re-runs after an
 * insert, trim or delete. Reads come in two shapes: newest-first sample lists per network, and
 * yes/no checks for whether a node has a recent non-null reading. The trims cap history per node
 * by row count or by age.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import chat.ramble.db.radioQualityHistory.LatestSamplesForNetwork

class RadioQualityHistoryQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    public fun insert(
        id: String,
        networkId: String,
        nodeId: String,
        timestampMs: Long,
        noiseFloorDbm: Long?,
        channelUtilization: Double?,
    ) {
        // OR IGNORE makes a row that would break a table constraint be dropped without error, so
        // re-inserting an existing key neither fails nor overwrites the stored sample.
        driver.execute(-1718447370, """
        |INSERT OR IGNORE INTO RadioQualitySampleEntity
        |(id, networkId, nodeId, timestampMs, noiseFloorDbm, channelUtilization)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
            bindString(0, id)
            bindString(1, networkId)
            bindString(2, nodeId)
            bindLong(3, timestampMs)
            bindLong(4, noiseFloorDbm)
            bindDouble(5, channelUtilization)
        }
        // Every mutating method emits the table name under its own identifier, which wakes
        // listeners that the Query classes below registered on that table.
        notifyQueries(-1718447370) { emit ->
            emit("RadioQualitySampleEntity")
        }
    }

    /**
     * The first two columns are forced non-null with !!, while the noise and utilization columns
     * pass through as nullable, because a sample may carry only one of the two readings.
     */
    public fun <T : Any> latestSamplesForNetwork(
        networkId: String,
        sinceMs: Long,
        limit: Long,
        mapper: (
            nodeId: String,
            timestampMs: Long,
            noiseFloorDbm: Long?,
            channelUtilization: Double?,
        ) -> T,
    ): Query<T> = LatestSamplesForNetworkQuery(networkId, sinceMs, limit) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2),
            cursor.getDouble(3)
        )
    }

    /**
     * This overload plugs a constructor of the generated row type into the generic mapper above,
     * in the same column order.
     */
    public fun latestSamplesForNetwork(
        networkId: String,
        sinceMs: Long,
        limit: Long,
    ): Query<LatestSamplesForNetwork> = latestSamplesForNetwork(networkId, sinceMs, limit) { nodeId,
        timestampMs, noiseFloorDbm, channelUtilization ->
      LatestSamplesForNetwork(
      nodeId,
      timestampMs,
      noiseFloorDbm,
      channelUtilization
    )
    }

    /**
     * EXISTS always yields exactly one 0/1 row, so the !! on the cursor is never hit by an empty
     * result; samples with a null noise value do not count.
     */
    public fun hasNoiseSampleSince(
        networkId: String,
        nodeId: String,
        sinceMs: Long,
    ): Query<Boolean> = HasNoiseSampleSinceQuery(networkId, nodeId, sinceMs) { cursor ->
        cursor.getBoolean(0)!!
    }

    public fun hasUtilizationSampleSince(
        networkId: String,
        nodeId: String,
        sinceMs: Long,
    ): Query<Boolean> = HasUtilizationSampleSinceQuery(networkId, nodeId, sinceMs) { cursor ->
        cursor.getBoolean(0)!!
    }

    /**
     * This keeps the `keep` newest rows for one network and node and deletes the rest. For
     * example, with 12 rows and keep 10, the 2 oldest go. With keep 0, the subquery is empty and
     * every row for the pair is deleted. A negative keep means no limit in SQLite, so nothing is
     * deleted. Among rows with equal timestamps, which ones survive is left to SQLite.
     */
    public fun trimByCount(
        networkId: String,
        nodeId: String,
        keep: Long,
    ) {
        driver.execute(630774361, """
        |DELETE FROM RadioQualitySampleEntity
        |WHERE networkId = ? AND nodeId = ? AND id NOT IN (
        |    SELECT id FROM RadioQualitySampleEntity
        |    WHERE networkId = ? AND nodeId = ?
        |    ORDER BY timestampMs DESC LIMIT ?
        |)
        """.trimMargin(), 5) {
            // The pair is bound twice because the outer DELETE and the inner SELECT each filter on
            // it independently.
            bindString(0, networkId)
            bindString(1, nodeId)
            bindString(2, networkId)
            bindString(3, nodeId)
            bindLong(4, keep)
        }
        notifyQueries(630774361) { emit ->
            emit("RadioQualitySampleEntity")
        }
    }

    /**
     * The comparison is strict, so a sample stamped exactly at cutoffMs is kept.
     */
    public fun trimByAge(
        networkId: String,
        nodeId: String,
        cutoffMs: Long,
    ) {
        driver.execute(1618529481, """
        |DELETE FROM RadioQualitySampleEntity
        |WHERE networkId = ? AND nodeId = ? AND timestampMs < ?
        """.trimMargin(), 3) {
            bindString(0, networkId)
            bindString(1, nodeId)
            bindLong(2, cutoffMs)
        }
        notifyQueries(1618529481) { emit ->
            emit("RadioQualitySampleEntity")
        }
    }

    /**
     * Unlike trimByAge, this ignores network and node and prunes every row older than the cutoff.
     */
    public fun trimAllByAge(cutoffMs: Long) {
        driver.execute(-1183975226, """DELETE FROM RadioQualitySampleEntity WHERE timestampMs < ?""",
            1) {
            bindLong(0, cutoffMs)
        }
        notifyQueries(-1183975226) { emit ->
            emit("RadioQualitySampleEntity")
        }
    }

    public fun deleteForNetwork(networkId: String) {
        driver.execute(-1908076243, """DELETE FROM RadioQualitySampleEntity WHERE networkId = ?""", 1) {
            bindString(0, networkId)
        }
        notifyQueries(-1908076243) { emit ->
            emit("RadioQualitySampleEntity")
        }
    }

    /**
     * This matches nodeId across all networks, not just one.
     */
    public fun deleteForNode(nodeId: String) {
        driver.execute(1765306211, """DELETE FROM RadioQualitySampleEntity WHERE nodeId = ?""", 1) {
            bindString(0, nodeId)
        }
        notifyQueries(1765306211) { emit ->
            emit("RadioQualitySampleEntity")
        }
    }

    public fun deleteAll() {
        driver.execute(1770390169, """DELETE FROM RadioQualitySampleEntity""", 0)
        notifyQueries(1770390169) { emit ->
            emit("RadioQualitySampleEntity")
        }
    }

    /**
     * As an inner class it reuses the outer driver, and it registers listeners on the only table
     * it reads, so it refreshes after any write above.
     */
    private inner class HasUtilizationSampleSinceQuery<out T : Any>(
        public val networkId: String,
        public val nodeId: String,
        public val sinceMs: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("RadioQualitySampleEntity", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("RadioQualitySampleEntity", listener = listener)
        }

        /**
         * The timestamp test is strict, so a sample taken exactly at sinceMs does not count,
         * unlike latestSamplesForNetwork, which uses >=.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(619211787, """
        |SELECT EXISTS(
        |    SELECT 1 FROM RadioQualitySampleEntity
        |    WHERE networkId = ? AND nodeId = ?
        |        AND channelUtilization IS NOT NULL AND timestampMs > ?
        |)
        """.trimMargin(), mapper, 3) {
            bindString(0, networkId)
            bindString(1, nodeId)
            bindLong(2, sinceMs)
        }

        override fun toString(): String = "RadioQualityHistory.sq:hasUtilizationSampleSince"
    }

    private inner class HasNoiseSampleSinceQuery<out T : Any>(
        public val networkId: String,
        public val nodeId: String,
        public val sinceMs: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("RadioQualitySampleEntity", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("RadioQualitySampleEntity", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1448284627, """
        |SELECT EXISTS(
        |    SELECT 1 FROM RadioQualitySampleEntity
        |    WHERE networkId = ? AND nodeId = ?
        |        AND noiseFloorDbm IS NOT NULL AND timestampMs > ?
        |)
        """.trimMargin(), mapper, 3) {
            bindString(0, networkId)
            bindString(1, nodeId)
            bindLong(2, sinceMs)
        }

        override fun toString(): String = "RadioQualityHistory.sq:hasNoiseSampleSince"
    }

    /**
     * This query is scoped to a whole network rather than one node, so the limit is shared by all
     * nodes.
     */
    private inner class LatestSamplesForNetworkQuery<out T : Any>(
        public val networkId: String,
        public val sinceMs: Long,
        public val limit: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("RadioQualitySampleEntity", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("RadioQualitySampleEntity", listener = listener)
        }

        /**
         * Rows come newest first, and the LIMIT applies after ordering across every node in the
         * network. With limit 50, a node that reports often can fill all 50 rows and leave other
         * nodes out.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-555260246,
                """
        |SELECT nodeId, timestampMs, noiseFloorDbm, channelUtilization
        |FROM RadioQualitySampleEntity
        |WHERE networkId = ? AND timestampMs >= ?
        |ORDER BY timestampMs DESC LIMIT ?
        """.trimMargin(), mapper, 3) {
            bindString(0, networkId)
            bindLong(1, sinceMs)
            bindLong(2, limit)
        }

        override fun toString(): String = "RadioQualityHistory.sq:latestSamplesForNetwork"
    }
}
