/*
 * Relays to the collector whether the node shares its position in adverts.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits whether the node shares its position in adverts; false without a MeshCore protocol. */
public suspend fun emitSharesPositionInAdvert(
    collector: FlowCollector<Boolean?>,
    nodeHex: String?,
    viewModel: ChatViewModel,
) {
    // A null hex id, an unknown protocol or a protocol without MeshCore all fall back to a single
    // false, so this flow never emits null.
    val flow: Flow<Boolean> = if (nodeHex != null) {
        viewModel.nodeManager.getProtocol(nodeHex)?.meshcore?.sharesPositionInAdvert
            ?: flowOf(false)
    } else {
        flowOf(false)
    }
    collector.emitAll(flow)
}
