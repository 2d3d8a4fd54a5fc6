/*
 * Runs APRS for one node over a byte Transport. start() records the scope, fails sends left
 * interrupted, passes the node's network id to setNetwork under stateMutex, announces the station
 * and emits HandshakeComplete, then starts the optional timing and probe steps and beaconing
 * before reading the incoming bytes until the stream ends. Each KISS data frame is decoded as
 * AX.25, recorded in the packet feed and debug log, parsed, and handed to apply under stateMutex.
 * Before apply runs, currentTnc2 and currentFrameKey are set for that frame.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.debug.PacketFeed
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.Transport
import chat.ramble.protocol.meshtastic.ProtocolEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * APRS over an AX.25 packet [Transport].
 *
 * The fixed channels (General / Weather / Bulletins) are registered for every network; the
 * network's hashtag rooms are adopted alongside them.
 */
class AprsProtocol(
    private val transport: Transport,
    internal val nodeId: String,
    internal val store: AprsStore,
    internal val debugLog: DebugLogManager,
    private val setModemTiming: Boolean,
    private val livenessProbe: Boolean,
) {

    /**
     * Holds up to 64 events beyond what subscribers have taken before emit suspends.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 64)
    private var protocolScope: CoroutineScope? = null
    internal val stateMutex = Mutex()

    /** Registers the fixed channels for [networkId] and returns their ids by channel index.
     *  Channel 1 is the telemetry channel. */
    private suspend fun ensureChannels(networkId: String): Map<Int, String> {
        // Keyed by channel index; only index 1 is registered with TELEMETRY mode, the rest with
        // null.
        val byIndex = HashMap<Int, String>()
        FIXED_CHANNELS.forEach { (index, name) ->
            byIndex[index] =
                store.ensureChannel(nodeId, networkId, index, name, if (index == 1) ChannelMode.TELEMETRY else null)
        }
        // Adopt the network's hashtag rooms as well.
        store.adoptNetworkHashtags(nodeId, networkId)
        return byIndex
    }

    /** Announces the station identity. APRS has no handshake of its own, so the MyInfo is
     * synthesized from the configured call; without a valid call the N0CALL placeholder is used
     * and the last flag is set. */
    suspend fun announceStation() {
        val address = stationAddress()
        _events.emit(
            ProtocolEvent.MyInfoReceived(
                address?.text ?: "N0CALL",
                "",
                address?.text ?: "N0CALL",
                "",
                address == null,
            ),
        )
    }

    /**
     * Written only inside stateMutex, immediately before apply, so they describe the frame being
     * applied.
     */
    private var currentTnc2: String? = null
    private var currentFrameKey: String? = null

    suspend fun start(scope: CoroutineScope) {
        protocolScope = scope
        // Runs before the network is set or anything is announced.
        store.failInterruptedSends(nodeId)

        // setNetwork runs under the same lock that guards frame application.
        stateMutex.withLock {
            setNetwork(store.networkIdOf(nodeId))
        }

        announceStation()
        _events.emit(ProtocolEvent.HandshakeComplete)

        // Optional modem timing step.
        if (setModemTiming) sendModemTiming()
        // Optional periodic liveness probe of the TNC.
        if (livenessProbe) startLivenessProbe(scope)
        startBeaconing(scope)

        // Per connection decoder, fed the raw byte stream from the transport.
        val decoder = KissDecoder()
        try {
            transport.incomingBytes.collect { chunk ->
                for (kiss in decoder.feed(chunk)) handleKissFrame(kiss)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is reported as fatal, with "Disconnected" when the exception has
            // no message, and then rethrown.
            _events.emit(ProtocolEvent.Error(e.message ?: "Disconnected", fatal = true))
            throw e
        }
    }

    /** One complete inbound KISS frame: decode, parse, then apply it under the state lock. */
    internal suspend fun handleKissFrame(kiss: KissFrame) {
        // KISS frames that are not data frames are dropped before any logging.
        if (!kiss.isData) return
        val frame = Ax25Frame.decode(kiss.payload)
        // The inbound record carries the raw TNC2 monitor line (decoded once; null for a
        // frame decode() rejects, still recorded raw so the capture stays complete).
        val tnc2 = frame?.toTnc2()
        PacketFeed.emit(nodeId, NodeProtocol.APRS, kiss.payload) { tnc2 }
        if (frame == null) {
            debugLog.log(nodeId, getLogName(), DebugLogEntry.Direction.IN, "Non-APRS AX.25 frame (${kiss.payload.size} bytes)")
            return
        }
        val packet = AprsParser.parse(frame)
        // Log the parsed summary alongside the raw TNC2 line.
        debugLog.log(nodeId, getLogName(), DebugLogEntry.Direction.IN, describe(packet), tnc2)
        // Example: source "N0ABC" with info "hello" gives the key "N0ABC|hello".
        stateMutex.withLock { currentTnc2 = tnc2 ?: frame.toTnc2(); currentFrameKey = "${frame.source.text}|${frame.info.decodeToString()}"; apply(frame, packet) }
    }
}
