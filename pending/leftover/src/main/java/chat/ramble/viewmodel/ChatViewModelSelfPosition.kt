/*
 * Streams the own node's position to the collector. A fallback is built first from the reference's
 * fixed coordinates. The hex id and protocol then look up a stored contact. Without one, the
 * fallback is emitted once. With one, the contact's updates go through selfPositionMap, which gets
 * the same fallback.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.SelfPosition

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the own node's position, falling back to its fixed position when no contact is known. */
public suspend fun emitSelfPosition(
    collector: FlowCollector<SelfPosition?>,
    params: ChatViewModel.SelfNodeRef?,
    viewModel: ChatViewModel,
) {
    val flow: Flow<SelfPosition?> = if (params == null) {
        flowOf(null)
    } else {
        val fallback: SelfPosition = SelfPosition.fromFixed(
                params.fixedLatE7,
                params.fixedLonE7,
            )
        // The lookup runs once per call, so a contact stored later is seen only when this function
        // is called again.
        val cached: String? = viewModel.contactRepository.findIdByHex(
                params.hexId,
                params.protocol,
            )
        if (cached == null) {
            flowOf(fallback)
        } else {
            viewModel.contactRepository.observeById(cached).selfPositionMap(
                    fallback,
                )
        }
    }
    collector.emitAll(flow)
}
