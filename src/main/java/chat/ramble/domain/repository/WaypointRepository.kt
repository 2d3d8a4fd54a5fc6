/*
 * Stores network waypoints: upsert writes one, and observeForNetwork streams a network's waypoints
 * as a Flow.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.Waypoint
import kotlinx.coroutines.flow.Flow

/** Waypoints shared on a network. */
interface WaypointRepository {
    suspend fun upsert(waypoint: Waypoint)

    fun observeForNetwork(networkId: String): Flow<List<Waypoint>>
}
