/*
 * Runs a device handshake through ordered phases and then keeps a message queue draining. Channel
 * slots are requested one at a time until maxChannels is reached. Stored slot assignments are then
 * reconciled against the loaded slot map, HandshakeComplete is emitted, polling and control
 * fetches start, and the message drain begins. The drain then advances one message per request
 * until NoMoreMessages arrives.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.protocol.LiveChannels
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class MeshCoreProtocol(
    private val nodeId: String,
    private val framer: MeshCoreFramer,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
) {
    /**
     * With replay 0, collectors that subscribe later miss earlier events such as
     * HandshakeComplete; the buffer of 64 lets emit return without suspending while space remains.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(replay = 0, extraBufferCapacity = 64)
    /**
     * Starts at 0, so the version-gated work below stays off unless a value of 8 or more has been
     * stored.
     */
    private val _firmwareVerCode = MutableStateFlow(0)

    private enum class Phase {
        DEVICE_QUERY, APP_START, SET_TIME, LOAD_CONTACTS, LOAD_CHANNELS, READY
    }
    private var phase = Phase.DEVICE_QUERY

    private var maxChannels: Int = 0
    private var currentChannelFetchIndex: Int = 0
    private val channelIndexToId: MutableMap<Int, String> = mutableMapOf()

    private suspend fun advanceChannelLoader() {
        // The index grows before the bound check, so this method never requests slot 0; with
        // maxChannels 3, calls request slots 1 and 2 and the third call finishes loading.
        currentChannelFetchIndex += 1
        if (currentChannelFetchIndex < maxChannels) {
            framer.send(framer.buildGetChannel(currentChannelFetchIndex))
            return
        }
        // All channel slots requested. Clean up channels that no longer exist
        // on the device, then transition to READY.
        val existingAssignments = channelAssignmentRepository.getForNode(nodeId)
        for (assignment in existingAssignments) {
            // An assignment whose slot is absent from the map compares null against its id, so it
            // is deleted unless its slot is live.
            if (!LiveChannels.isLive(assignment.slotIndex) &&
                channelIndexToId[assignment.slotIndex] != assignment.channelId
            ) {
                channelAssignmentRepository.delete(assignment.id)
            }
        }
        // Runs after the assignment deletions, so it sees the reconciled assignments.
        channelRepository.deleteOrphans()
        phase = Phase.READY
        _events.emit(ProtocolEvent.HandshakeComplete)

        startBatteryPolling()

        // Radio stats polling requires firmware version 8 or newer.
        if (_firmwareVerCode.value >= 8) {
            startRadioStatsPolling()
        }

        // Fetch the default flood scope (FW v8+) before the message drain starts.
        if (_firmwareVerCode.value >= 8) {
            val frame = framer.buildGetDefaultFloodScope()
            sendControlFrame(frame, PendingSend.Kind.CONTROL_DEFAULT_SCOPE)
        }

        // Fetch the auto-add configuration.
        val autoAddFrame = framer.buildGetAutoAddConfig()
        sendControlFrame(autoAddFrame, PendingSend.Kind.CONTROL_AUTO_ADD)

        // Kick off the message drain.
        framer.send(framer.buildSyncNextMessage())
    }

    private suspend fun handleDrainedMessage(parsed: MeshCorePacketParser.Event) {
        when (parsed) {
            is MeshCorePacketParser.Event.ContactMessage -> {
                handleIncomingContactMessage(parsed)
                // Each handled message requests exactly one more; the drain ends on
                // NoMoreMessages, and any other event leaves it waiting without a new request.
                framer.send(framer.buildSyncNextMessage())
            }
            is MeshCorePacketParser.Event.ChannelMessage -> {
                handleIncomingChannelMessage(parsed)
                framer.send(framer.buildSyncNextMessage())
            }
            is MeshCorePacketParser.Event.ChannelDataIgnored -> {
                // Skip past ignored channel data and continue the drain.
                framer.send(framer.buildSyncNextMessage())
            }
            is MeshCorePacketParser.Event.NoMoreMessages -> {
                // Drain complete.
            }
            else -> Unit
        }
    }

}
