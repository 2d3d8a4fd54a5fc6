/*
 * Reports whether a stored own position exists for the node. It is true if the node has a fixed
 * latitude, or if its first self contact with the same hex id and protocol has a position. A null
 * node gives false.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

@Suppress("UNCHECKED_CAST")
internal class HasStoredOwnPositionFlatMap(
    private val model: NodeSettingsViewModel,
) {
    suspend fun FlowCollector<Boolean>.invoke(node: Node?) {
        val flow: Flow<Boolean> = if (node == null) {
            kotlinx.coroutines.flow.flowOf(false)
        } else {
            val hasFixed = node.fixedLatitudeE7 != null
            if (node.hexId.isEmpty()) {
                kotlinx.coroutines.flow.flowOf(hasFixed)
            } else {
                // The contact lookups run each time this flow is collected and emit a single
                // value, so later position changes are not reflected.
                kotlinx.coroutines.flow.flow {
                    val selfContacts = model.contactRepository
                        .getByHex(node.hexId)
                        .filter { it.protocol == node.protocol }
                    val selfId = selfContacts.firstOrNull()?.id
                    val fromSelfContact = selfId
                        ?.let { model.contactRepository.getById(it) }
                        ?.let { it.position != null }
                        ?: false

                    emit(hasFixed || fromSelfContact)
                }
            }
        }
        emitAll(flow)
    }
}
