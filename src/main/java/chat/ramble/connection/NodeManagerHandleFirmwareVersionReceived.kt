/*
 * Stores a firmware version reported by a device and mirrors it into the node's in-memory slot, if
 * one exists.
 */
package chat.ramble.connection

import chat.ramble.protocol.meshtastic.ProtocolEvent

/**
 * Handles `ProtocolEvent.FirmwareVersionReceived` for the node [nodeId]: persists
 * the firmware version and refreshes the in-memory slot.
 */
internal suspend fun NodeManager.handleFirmwareVersionReceived(event: ProtocolEvent, nodeId: String) {
    val fw = (event as ProtocolEvent.FirmwareVersionReceived).firmwareVersion
        nodeRepository.updateFirmwareVersion(nodeId, fw)
        // The repository write above happens even when no slot exists.
        if (slotForNode(nodeId) == null) return
        updateSlot(nodeId) { s -> s.copy(node = s.node?.copy(firmwareVersion = fw)) }
}
