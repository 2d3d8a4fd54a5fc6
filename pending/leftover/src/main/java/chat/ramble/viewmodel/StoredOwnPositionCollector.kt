package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<Boolean>.emitStoredOwnPosition(
    model: NodeSettingsViewModel,
    node: Node,
    fixed: Boolean,
) {
    // Only contacts of the node's own protocol count; with none, the
    // form falls back to `fixed`.
    val contacts = model.contactRepository.getByHex(node.hexId)
        .filter { it.protocol == node.protocol }
    if (contacts.isEmpty()) {
        emit(fixed)
        return
    }
    // One flow per matching contact, then combine.
    val flows = contacts.map { model.contactRepository.observeById(it.id) }
    emitAll(combinedStoredFlow(flows, fixed))
}
