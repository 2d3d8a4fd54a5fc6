/*
 * Produces a stream of fixed-position snapshots for a pair whose second element is the node; the
 * first element is ignored. A node with both fixed coordinates yields a single snapshot. Otherwise
 * the node's self contacts are observed, and the first one with a stored position supplies the
 * snapshot. A missing altitude becomes 0 on both paths.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Maps the node flow to its fixed position. Prefers the node's own fixed
 * coordinates and otherwise falls back to the self contacts resolved from
 * the node's hex id.
 */
@Suppress("UNCHECKED_CAST")
private class FixedPositionFlatMap(private val model: NodeSettingsViewModel) {
    suspend fun FlowCollector<NodeSettingsViewModel.FixedPositionSnapshot?>
        .invoke(pair: Pair<*, Node?>) {
        val node = pair.second
        val flow: Flow<NodeSettingsViewModel.FixedPositionSnapshot?> = if (node == null) {
            flowOf(null)
        } else {
            positionFlowFor(node)
        }
        emitAll(flow)
    }

    private suspend fun positionFlowFor(
        node: Node,
    ): Flow<NodeSettingsViewModel.FixedPositionSnapshot?> {
        val lat = node.fixedLatitudeE7
        val lng = node.fixedLongitudeE7
        return when {
            // Both coordinates must be set, so a node with only one of them falls through to the
            // contact lookup.
            lat != null && lng != null -> flowOf(
                NodeSettingsViewModel.FixedPositionSnapshot(
                    latitudeE7 = lat,
                    longitudeE7 = lng,
                    altitudeMeters = node.fixedAltitudeMeters ?: 0,
                ),
            )
            // An empty hex id cannot resolve any self contacts, so no position is emitted.
            node.hexId.isEmpty() -> flowOf(null)
            else -> {
                val selfIds = model.contactRepository
                    .getByHex(node.hexId)
                    .filter { it.protocol == node.protocol }
                    .map { it.id }
                // The empty check guarantees that combineContactPositions always receives at least
                // one id, which its first() call relies on.
                if (selfIds.isEmpty()) flowOf(null) else combineContactPositions(node, selfIds)
            }
        }
    }

    private suspend fun combineContactPositions(
        node: Node,
        ids: List<String>,
    ): Flow<NodeSettingsViewModel.FixedPositionSnapshot?> {
        // Ask the radio for its own position when the first self contact has none stored yet.
        val firstId = ids.first()
        // This lookup and the request run once, when the flow is built, and not on each later
        // contact update.
        val probe = model.contactRepository.getById(firstId)
        if (probe?.position == null) {
            model.nodeManager.getProtocol(node.id)?.meshtastic?.requestOwnPosition()
        }
        val perId = ids.map { model.contactRepository.observeById(it) }
        // Each emission scans the contacts in id order. If A has no position and B has one, B's
        // position is used. Consecutive equal snapshots are suppressed.
        return combine(perId) { contacts -> contacts.toList() }
            .map { contacts ->
                contacts.firstNotNullOfOrNull { it?.position }?.let { position ->
                    NodeSettingsViewModel.FixedPositionSnapshot(
                        latitudeE7 = position.latitudeE7,
                        longitudeE7 = position.longitudeE7,
                        altitudeMeters = position.altitudeMeters ?: 0,
                    )
                }
            }
            .distinctUntilChanged()
    }
}
