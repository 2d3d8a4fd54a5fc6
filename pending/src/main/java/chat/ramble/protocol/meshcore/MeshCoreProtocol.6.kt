/*
 * Runs the app side of a MeshCore device session. Parsed device events enter through handleEvent:
 * some kinds are handled the same at every stage, and all others go to a handler for the current
 * setup phase. Setup begins at DEVICE_QUERY. A DeviceInfo event stores the device limits and path
 * hash mode, moves the phase to APP_START and sends an app-start frame through the shared framer.
 * Sent messages are tracked by their expected ack code in pendingDeliveries and
 * pendingDirectRoutes, so a later SendConfirmed can mark the message delivered, stop its retries
 * and record the outbound route.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class MeshCoreProtocol(
    internal val nodeId: String,
    internal val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val pathObservationRepository: PathObservationRepository,
    private val retryBoard: DmRetryBoard,
    private val channelRepository: ChannelRepository,
    private val secretResolver: ChannelSecretResolver = ChannelSecretResolver(channelRepository),
) {
    /**
     * The framer gets channel secrets through a bound reference to secretResolver.resolve, so each
     * lookup it makes goes through the resolver.
     */
    internal val framer = MeshCoreFramer(channelSecretProvider = secretResolver::resolve)

    /**
     * Events are buffered up to 64 beyond what collectors have taken before emit suspends; with no
     * collector, emitted events are dropped.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 64)

    /**
     * Starts at 0 and is replaced by the pathHashMode reported in DeviceInfo.
     */
    private val _pathHashMode = MutableStateFlow<Int?>(0)

    private val _contactsFull = MutableStateFlow(false)

    private val _firmwareVerCode = MutableStateFlow(0)

    private enum class Phase { DEVICE_QUERY, APP_START, SET_TIME, LOAD_CONTACTS, LOAD_CHANNELS, READY }

    private var phase: Phase = Phase.DEVICE_QUERY
    /**
     * Defaults to 4 until DeviceInfo reports the device's own count.
     */
    private var maxChannels: Int = 4

    /**
     * Maps an expected ack code to the message id it confirms; the Long half of the pair is
     * ignored on confirmation.
     */
    private val pendingDeliveries = mutableMapOf<Int, Pair<String, Long>>()
    internal val dmRetries = mutableMapOf<String, DmRetry>()

    /**
     * Maps an expected ack code to the contact id and hop list of a directly routed send; an entry
     * is read only when that ack is confirmed.
     */
    private val pendingDirectRoutes = mutableMapOf<Int, Pair<String, List<String>>>()

    /**
     * Null means the network is not yet known; contact adverts seen then are also stashed as
     * pending presence.
     */
    @Volatile private var cachedNetworkId: String? = null

    internal suspend fun handleEvent(
        event: MeshCorePacketParser.Event,
        sinceTimestampMs: Long,
    ) {
        // The named event kinds are handled in any phase; only unmatched events reach the phase
        // dispatch below.
        when (event) {
            is MeshCorePacketParser.Event.MsgWaiting -> {
                // Pull the next queued message from the device.
                framer.send(framer.buildSyncNextMessage())
            }
            is MeshCorePacketParser.Event.SendConfirmed -> {
                // Unknown acks return early, and because the entry is removed, a repeated
                // confirmation for the same ack also does nothing.
                val (messageId, _) = pendingDeliveries.remove(event.expectedAck) ?: return
                val existing = messageRepository.getById(messageId) ?: return
                val now = currentTimeMs()
                messageRepository.updateSendState(
                    messageId,
                    SendState.DELIVERED,
                    existing.relays,
                    null,
                    now,
                )
                // Cancelling the retry job stops any further resend of a message that is already
                // delivered.
                dmRetries.remove(messageId)?.job?.cancel()
                retryBoard.clear(messageId)
                // A path is recorded only for sends that used a direct route, stamped with the
                // same time as the delivery update.
                pendingDirectRoutes.remove(event.expectedAck)?.let { (contactId, hops) ->
                    pathObservationRepository.record(
                        contactId = contactId,
                        direction = PathDirection.OUTBOUND,
                        path = TimestampedPath(hops, now),
                        networkId = cachedNetworkId,
                    )
                }
            }
            is MeshCorePacketParser.Event.NewAdvert -> {
                upsertContactAndEmit(event.contact, event.outboundPath, event.outboundPathHashMode)
                emitAdvertActivity(
                    contactId = event.contact.id,
                    longName = event.contact.longName,
                    role = event.contact.role.name,
                    timestampMs = currentTimeMs(),
                    position = event.contact.position,
                )
            }
            is MeshCorePacketParser.Event.ContactAdvert -> {
                // An advert whose hex id cannot be resolved to a contact is dropped.
                val contactId = resolveSenderId(event.hexId) ?: return
                val now = currentTimeMs()
                // Without a network id, presence is stashed with empty signal fields; lastSeen is
                // still updated below with a null networkId.
                if (cachedNetworkId == null) {
                    stashPending(
                        PendingPresence(
                            channelOrContactId = contactId,
                            rssiDbm = null,
                            snrDb = null,
                            hopCount = null,
                            recordedAtMs = now,
                        )
                    )
                }
                contactRepository.updateLastSeen(
                    id = contactId,
                    networkId = cachedNetworkId,
                    localNodeId = nodeId,
                    timestampMs = now,
                    hopCount = null,
                )
                // Use the stored contact's name and position for the activity.
                val existing = contactRepository.getById(contactId)
                // Role is passed as null because this event carries no role.
                emitAdvertActivity(
                    contactId = contactId,
                    longName = existing?.longName,
                    role = null,
                    timestampMs = now,
                    position = existing?.position,
                )
            }
            is MeshCorePacketParser.Event.PathUpdated -> handlePathUpdated(event)
            is MeshCorePacketParser.Event.ContactDeleted -> {
                // A contact was deleted on the device; reset the contact cursor.
                resetContactsCursor("contact ${event.hexId} deleted on device")
            }
            is MeshCorePacketParser.Event.ContactsFull -> {
                // The device contact store is full; flag it and reset the contact cursor.
                _contactsFull.value = true
                resetContactsCursor("device contact store full")
            }
            is MeshCorePacketParser.Event.HeardPacket -> handleHeardPacket(event)
            is MeshCorePacketParser.Event.TraceData -> handleTraceData(event)
            is MeshCorePacketParser.Event.PathDiscoveryResponse -> handlePathDiscoveryResponse(event)
            is MeshCorePacketParser.Event.DiscoverResponse -> handleDiscoverResponse(event)
            is MeshCorePacketParser.Event.BattAndStorage -> handleBattAndStorage(event)
            is MeshCorePacketParser.Event.CurrentTime -> {
                // The device clock as unsigned 32-bit unix seconds, converted to ms.
                val nodeUnixMs = event.unixSeconds.toUInt().toLong() * 1000L
                // A raw value of -1 becomes 4294967295 seconds, so 4294967295000 ms; the local
                // time of receipt is sent with it.
                _events.emit(ProtocolEvent.NodeClockReceived(nodeUnixMs, currentTimeMs()))
            }
            is MeshCorePacketParser.Event.RadioStats -> handleRadioStats(event)
            else -> when (phase) {
                // Each phase handler ignores any event it does not expect.
                Phase.DEVICE_QUERY -> handleDeviceQueryPhase(event)
                Phase.APP_START -> handleAppStartPhase(event)
                Phase.SET_TIME -> handleSetTimePhase(event)
                Phase.LOAD_CONTACTS -> handleLoadContactsPhase(event)
                Phase.LOAD_CHANNELS -> handleLoadChannelsPhase(event)
                Phase.READY -> handleReadyPhase(event)
            }
        }
    }

    private suspend fun handleDeviceQueryPhase(event: MeshCorePacketParser.Event) {
        if (event is MeshCorePacketParser.Event.DeviceInfo) {
            // A reported count of 0 or less becomes 1.
            maxChannels = event.maxChannels.coerceAtLeast(1)
            _firmwareVerCode.value = event.firmwareVerCode
            _pathHashMode.value = event.pathHashMode
            // The phase changes before the app-start frame is sent, so the reply is routed to
            // handleAppStartPhase.
            phase = Phase.APP_START
            framer.send(framer.buildAppStart(appName = "Ramble"))
        }
    }
}
