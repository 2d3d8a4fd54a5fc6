/*
 * Persists waypoints through SQLDelight and exposes a reactive list per network. upsert flattens
 * the domain object into columns, and observeForNetwork re-queries on table changes and maps rows
 * back to Waypoint.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.Waypoint
import chat.ramble.domain.repository.WaypointRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class SqlDelightWaypointRepository(private val db: RambleDatabase) : WaypointRepository {
    /**
     * Stores protocol by its enum name and isDeleted as 1 or 0, so reading them back depends on
     * those encodings.
     */
    override suspend fun upsert(waypoint: Waypoint) = db.waypointQueries.upsert(
        id = waypoint.id,
        networkId = waypoint.networkId,
        protocol = waypoint.protocol.name,
        name = waypoint.name,
        description = waypoint.description,
        latitude = waypoint.latitude,
        longitude = waypoint.longitude,
        icon = waypoint.icon,
        ownerContactId = waypoint.ownerContactId,
        expiresMs = waypoint.expiresMs,
        lockedToContactId = waypoint.lockedToContactId,
        isDeleted = if (waypoint.isDeleted) 1L else 0L,
        updatedMs = waypoint.updatedMs,
    )

    /**
     * Re-emits when the table changes, maps rows on Dispatchers.Default, and skips lists equal to
     * the previous emission.
     */
    override fun observeForNetwork(networkId: String): Flow<List<Waypoint>> =
        db.waypointQueries.selectByNetwork(networkId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toWaypoint() } }
            .distinctUntilChanged()
}
