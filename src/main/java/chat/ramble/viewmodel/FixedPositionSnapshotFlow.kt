/*
 * Turns each list of contacts into a snapshot of the most recently updated stored position, with
 * altitude fixed at 0, or null when no contact has a position.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.round

private class FixedPositionSnapshotFlow(
    private val source: Flow<List<Contact?>>,
) : Flow<NodeSettingsViewModel.FixedPositionSnapshot?> {
    override suspend fun collect(collector: FlowCollector<NodeSettingsViewModel.FixedPositionSnapshot?>) {
        // A null positionUpdatedMs counts as 0L, and ties keep the earlier contact; e.g. latitude
        // 47.1234567 becomes 471234567, and ±180 degrees gives ±1800000000, which fits in Int.
        source.collect { contacts ->
            // Most recently updated contact position, in degrees scaled by 1e7
            val snapshot =
                contacts
                    .filterNotNull()
                    .filter { contact -> contact.position != null }
                    .maxByOrNull { it.positionUpdatedMs ?: 0L }
                    ?.position
                    ?.let { position ->
                        NodeSettingsViewModel.FixedPositionSnapshot(
                            latitudeE7 = round(position.latitude * 1e7).toInt(),
                            longitudeE7 = round(position.longitude * 1e7).toInt(),
                            altitudeMeters = 0,
                            reportedByNode = true,
                        )
                    }
            // Null is emitted too, so collectors see when no position remains.
            collector.emit(snapshot)
        }
    }
}
