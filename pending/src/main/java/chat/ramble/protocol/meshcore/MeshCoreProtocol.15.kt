/*
 * Records MeshCore device channel slots: each slot's name and PSK become a shared Channel, which
 * is bound to the slot by a ChannelAssignment, linked to the node's network when it has one, and
 * announced as a ChannelDiscovered event. In-memory maps keyed by slot index hold the channel id
 * and the 16-byte secret alongside the repository rows. Debug entries record whether a secret was
 * stored, giving only its size when it was not.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.MutableSharedFlow

class MeshCoreProtocol(
    private val nodeId: String,
    private val nodeRepository: NodeRepository,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val debugLog: DebugLogManager,
) {

    private companion object

    /**
     * With no replay or buffer, emit suspends until current subscribers take the event, and an
     * event emitted while nobody collects is dropped.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>()

    /**
     * Passed as the device name on every debug log entry this class writes.
     */
    private var myDeviceName: String? = null

    /**
     * Maps MeshCore channel slot index (ch[N]) → Ramble Channel.id.
     * Populated by [upsertChannelAndEmit] for every channel slot it stores.
     */
    private val channelIndexToId = mutableMapOf<Int, String>()

    /**
     * Conversation keys known for this node; [upsertChannelAndEmit] adds the
     * network-channel key of each channel it stores.
     */
    private val knownConversationKeys = mutableSetOf<String>()

    /**
     * channelIndex → raw 16-byte channel PSK.  Populated by [upsertChannelAndEmit]
     * and used for repeat detection.
     */
    private val channelSecretsByIndex = mutableMapOf<Int, ByteArray>()

    /**
     * Inserts the channel into the global registry and the device-slot assignment
     * for [slotIndex], stores the channel PSK for repeat detection, and emits a
     * [ProtocolEvent.ChannelDiscovered] event.
     */
    private suspend fun upsertChannelAndEmit(slotIndex: Int, name: String, psk: ByteArray?) {
        val channel = channelRepository.findOrCreate(
            protocol   = NodeProtocol.MESHCORE,
            name       = name,
            secretBytes = psk,
        )
        // The assignment id is built from nodeId and slotIndex, so calling again for the same slot
        // targets the same assignment.
        channelAssignmentRepository.upsert(
            ChannelAssignment(
                id              = ChannelAssignment.idFor(nodeId, slotIndex),
                nodeId          = nodeId,
                channelId       = channel.id,
                deviceSlotIndex = slotIndex,
            )
        )
        // A later call for the same slot replaces the earlier channel id.
        channelIndexToId[slotIndex] = channel.id
        // If the node is missing or has no network, no NetworkChannel link or conversation key is
        // recorded.
        val networkId = nodeRepository.getById(nodeId)?.networkId
        if (networkId != null) {
            networkChannelRepository.findOrCreate(networkId, channel.id)
            knownConversationKeys.add(NetworkChannel.idFor(networkId, channel.id))
        }
        // Store the 16-byte secret for repeat detection; the secret itself is never logged.
        if (psk != null && psk.size == 16) {
            channelSecretsByIndex[slotIndex] = psk
            debugLog.log(
                nodeId = nodeId, deviceName = myDeviceName,
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Repeat-detect: secret stored for ch[$slotIndex] \"${channel.name}\"",
            )
        } else {
            // Log the miss with size metadata only -- never log the secret bytes.
            debugLog.log(
                nodeId = nodeId, deviceName = myDeviceName,
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Repeat-detect: ch[$slotIndex] \"${channel.name}\" pskSize=${psk?.size ?: -1} (cannot detect repeats)",
            )
        }
        // Emitted only after the repository writes, so subscribers find the channel already
        // persisted.
        _events.emit(ProtocolEvent.ChannelDiscovered(
            name            = channel.name,
            deviceSlotIndex = slotIndex,
        ))
    }

}
