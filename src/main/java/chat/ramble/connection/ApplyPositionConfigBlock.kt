/*
 * Writes the new position section with index 1. When off is set, it also clears the radio's fixed
 * position and forgets the node's own position locally. It then records whether the phone supplies
 * the position, which is true only for PositionMode.PHONE.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.protocol.meshtastic.MeshtasticProtocol

internal class ApplyPositionConfigBlock(
    private val proto: MeshtasticProtocol,
    private val newSection: ByteArray,
    private val off: Boolean,
    private val manager: NodeManager,
    private val node: Node,
    private val mode: DeviceConfigSerializer.PositionMode,
    private val nodeId: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        proto.applyConfigSection(1, newSection)
        if (off) {
            proto.removeFixedPosition()
            manager.forgetOwnPositionLocally(node)
        }
        val phoneProvides = mode == DeviceConfigSerializer.PositionMode.PHONE
        manager.nodeRepository.setPhoneProvidesPosition(nodeId, phoneProvides)
        // The cached slot is only updated when the node has one, and a slot whose node is null
        // keeps a null node.
        manager.slotForNode(nodeId)?.let {
            manager.updateSlot(nodeId) { it.copy(node = it.node?.copy(phoneProvidesPosition = phoneProvides)) }
        }
    }
}
