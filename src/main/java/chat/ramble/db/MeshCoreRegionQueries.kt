/*
 * Runs SQL against the MeshCoreRegionEntity table through a SqlDriver, offering a name-sorted read
 * that is returned as a Query, plus insert and delete writes. Each write executes its statement
 * and then notifies listeners registered for that table, so live selectAll queries run again.
 */
package chat.ramble.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries over the MeshCoreRegionEntity table.
 */
class MeshCoreRegionQueries(driver: SqlDriver) : TransacterImpl(driver) {

    /**
     * Sorting uses COLLATE NOCASE, so the order ignores case: "alpha" comes before "Beta".
     */
    fun <T : Any> selectAll(
        mapper: (name: String, createdMs: Long) -> T,
    ): Query<T> = Query(-1543228618, arrayOf("MeshCoreRegionEntity"), driver, "MeshCoreRegion.sq", "selectAll", "SELECT MeshCoreRegionEntity.name, MeshCoreRegionEntity.createdMs FROM MeshCoreRegionEntity ORDER BY name COLLATE NOCASE ASC") { cursor ->
      mapper(cursor.getString(0)!!, cursor.getLong(1)!!)
    }

    fun selectAll(): Query<MeshCoreRegionEntity> = selectAll { name, createdMs ->
      MeshCoreRegionEntity(name, createdMs)
    }

    /**
     * A row that breaks a table constraint is skipped without error, and listeners are notified
     * anyway.
     */
    fun insertOrIgnore(name: String, createdMs: Long) {
      driver.execute(1841249757, """INSERT OR IGNORE INTO MeshCoreRegionEntity (name, createdMs) VALUES (?, ?)""", 2) {
        bindString(0, name)
        bindLong(1, createdMs)
      }
      notifyQueries(1841249757) { emit ->
        emit("MeshCoreRegionEntity")
      }
    }

    /**
     * Deleting a name that is absent changes nothing but still notifies listeners.
     */
    fun deleteByName(name: String) {
      driver.execute(540093244, """DELETE FROM MeshCoreRegionEntity WHERE name = ?""", 1) {
        bindString(0, name)
      }
      notifyQueries(540093244) { emit ->
        emit("MeshCoreRegionEntity")
      }
    }

    fun deleteAll() {
      driver.execute(-185962457, """DELETE FROM MeshCoreRegionEntity""", 0)
      notifyQueries(-185962457) { emit ->
        emit("MeshCoreRegionEntity")
      }
    }
}
