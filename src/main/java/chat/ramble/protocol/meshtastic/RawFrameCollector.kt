/*
 * Handles each raw FromRadio frame in a fixed order. It first writes an optional raw hex log,
 * stamps handshake progress and caches config sections. It then parses the frame into an event,
 * which is logged, pushed to the packet feed, reported as heard and finally dispatched through
 * processEvent. Caching runs before the try block, so it happens even for frames the parser
 * rejects. The collector reads shared protocol state (state, debugLog, pendingSends) but writes
 * only lastHandshakeProgressMs directly; every other effect goes through protocol methods.
 * Exceptions raised inside the try block are caught per frame, so the next frame is still handled.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.PacketFeed
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Parse one inbound `FromRadio` body and apply the resulting event.
 *
 * If parsing, feeding or processing the frame throws, the error is
 * logged and only that frame is dropped; the stream keeps running.
 */
internal class RawFrameCollector(
    private val protocol: MeshtasticProtocol,
    private val configId: Int,
    private val scope: CoroutineScope,
) : FlowCollector<ByteArray> {
    /**
     * Called by the upstream flow once per frame, in turn; the same array reference is handed
     * unchanged to the hex dump, the config cache, the parser and the packet feed.
     */
    override suspend fun emit(value: ByteArray) {
        val bytes = value
        // Read once per frame. The hex dump and the parsed summary are
        // only built while someone is actually recording.
        val debugEnabled = protocol.debugLog.enabled.value
        if (debugEnabled) {
            // Only the first 16 bytes are dumped, each masked to 0..255 and padded to two
            // lowercase hex digits: bytes 10 and -1 give "0a" and "ff". A 20-byte frame logs "Raw
            // 20B: " plus 32 hex characters and a trailing ellipsis.
            val hex = bytes
                .take(16)
                .joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
            protocol.debugLog.log(
                nodeId = protocol.nodeId,
                nodeShortName = protocol.logTag,
                direction = DebugLogEntry.Direction.IN,
                summary = "Raw ${bytes.size}B: $hex${if (bytes.size > 16) "…" else ""}",
            )
        }

        // Handshake watchdog. Anything that arrives while we're
        // handshaking proves the transport is actually moving bytes.
        if (protocol.state == ProtocolState.HANDSHAKE) {
            // Stamped only in HANDSHAKE; in any other state the timestamp is left as it was.
            protocol.lastHandshakeProgressMs = currentTimeMs()
        }

        // Cache config sections from the original frame bytes. Runs for
        // every inbound frame, whether or not the handshake is in progress.
        protocol.cacheConfigSectionsFromFromRadio(bytes)

        // Parse, log, packet feed and dispatch share one catch: any
        // failure is logged and the frame is dropped.
        try {
            // A throw here skips logging, the feed and dispatch, and goes to the catch below. The
            // when in describeEvent is an exhaustive expression with no else branch, so a new
            // Event subtype will not compile until it gets a summary branch there.
            val event = MeshtasticPacketParser.parse(protocol.nodeId, bytes)
            // Summarise for the log tail. Kept in a lambda so the string
            // is only built where it is actually needed.
            val describeEvent: () -> String = {
                when (event) {
                    is MeshtasticPacketParser.Event.MyNodeInfoReceived ->
                        "MyInfo nodeNum=${event.nodeNum}"
                    is MeshtasticPacketParser.Event.NodeInfoReceived ->
                        "NodeInfo ${event.contact.displayName}"
                    is MeshtasticPacketParser.Event.StatusMessageReceived ->
                        "NodeStatus from=${event.fromHex} " +
                            "'${event.status.take(40)}'"
                    is MeshtasticPacketParser.Event.ChannelReceived ->
                        "Channel[${event.slotIndex}] ${event.name}"
                    is MeshtasticPacketParser.Event.LoRaConfigReceived ->
                        "LoRaConfig preset=" +
                            "${event.modemPreset} " +
                            "(${MeshtasticPacketParser.modemPresetName(event.modemPreset)})"
                    is MeshtasticPacketParser.Event.ConfigCompleteReceived ->
                        "ConfigComplete id=${event.configId} (expected=$configId)"
                    is MeshtasticPacketParser.Event.TextMessageReceived ->
                        "TextMsg ch=${event.channelIndex} nodeTs=${event.message.nodeTimestampMs} " +
                            event.message.body.take(40)
                    is MeshtasticPacketParser.Event.ReactionReceived ->
                        "Reaction ${event.reaction.emoji}"
                    is MeshtasticPacketParser.Event.AckReceived ->
                        "ACK reqId=${event.requestId} err=${event.errorCode} " +
                            "from=${event.fromHex} relay=${event.relayNodeHex ?: "-"}"
                    is MeshtasticPacketParser.Event.DeviceMetricsReceived ->
                        "DeviceMetrics chUtil=${event.channelUtilization}% from=${event.fromHex}"
                    is MeshtasticPacketParser.Event.EnvironmentMetricsReceived ->
                        "EnvMetrics temp=${event.temperature}" +
                            " hum=${event.relativeHumidity} from=${event.fromHex}"
                    is MeshtasticPacketParser.Event.LocalStatsReceived ->
                        "LocalStats noise=${event.noiseFloorDbm}dBm from=${event.fromHex}"
                    is MeshtasticPacketParser.Event.TelemetryReceived ->
                        "Telemetry from=${event.fromHex}"
                    is MeshtasticPacketParser.Event.PositionReceived ->
                        "Position from=${event.fromHex}"
                    is MeshtasticPacketParser.Event.TracerouteReceived ->
                        "Traceroute from=${event.fromHex} " +
                            "to=${event.toNodeNum.toString(16)} " +
                            "hops=${event.routeHexIds.size}"
                    is MeshtasticPacketParser.Event.PingRequestReceived ->
                        "Ping from=${event.fromHex} to=${event.toNodeNum.toString(16)}"
                    is MeshtasticPacketParser.Event.AdminConfigResponse ->
                        "AdminConfig type=${event.configType} " +
                            "${event.sectionBytes.size}B"
                    is MeshtasticPacketParser.Event.AdminModuleConfigResponse ->
                        "AdminModuleConfig type=${event.moduleType} " +
                            "${event.sectionBytes.size}B"
                    is MeshtasticPacketParser.Event.AdminChannelResponse ->
                        "AdminChannel index=${event.channelIndex} " +
                            "${event.channelBytes.size}B"
                    is MeshtasticPacketParser.Event.DeviceMetadataReceived ->
                        "Metadata firmware=${event.firmwareVersion}"
                    is MeshtasticPacketParser.Event.MeshBeaconReceived ->
                        "MeshBeacon from=${event.fromHex} " +
                            "region=${event.offerRegion} " +
                            "preset=${event.offerPreset ?: "-"} " +
                            "ch='${event.offerChannelName}' " +
                            "slot=${event.offerChannelNum}"
                    is MeshtasticPacketParser.Event.QueueStatus ->
                        "QueueStatus res=${event.res} free=${event.free}/${event.maxlen} " +
                            "id=${event.meshPacketId}" +
                            if (event.meshPacketId in protocol.pendingSends) " (DM)" else ""
                    is MeshtasticPacketParser.Event.Unknown -> "Unknown"
                }
            }
            // Uses the flag read at the top of emit, so toggling recording mid-frame does not
            // change this frame's output; the state shown is the one before processEvent runs.
            if (debugEnabled) {
                protocol.debugLog.log(
                    nodeId = protocol.nodeId,
                    nodeShortName = protocol.logTag,
                    direction = DebugLogEntry.Direction.EVENT,
                    summary = "Parsed: ${describeEvent()} " +
                        "[state=${protocol.state}]",
                )
            }

            // Frames heard over the air go to the packet feed. Secret-bearing
            // events, and unparsed frames before the protocol is READY, are
            // flagged; unparsed frames get no description.
            val header = MeshtasticPacketParser.peekOverAir(bytes)
            // A null header means the frame holds no over-air packet, so it gets neither a feed
            // entry nor a heard notification.
            if (header != null) {
                // Example flags: a ChannelReceived is flagged in every state, an Unknown is
                // flagged during HANDSHAKE but not in READY, and a TextMessageReceived is never
                // flagged. The summary lambda yields an empty string for Unknown.
                PacketFeed.emit(
                    nodeId = protocol.nodeId,
                    protocol = NodeProtocol.MESHTASTIC,
                    bytes = bytes,
                    redactRaw = event.carriesSecrets() ||
                        (event is MeshtasticPacketParser.Event.Unknown && protocol.state != ProtocolState.READY),
                    summary = { describeEvent().takeIf { event !is MeshtasticPacketParser.Event.Unknown }.orEmpty() },
                )
            }
            // Frames heard during the handshake reach the feed above, but they are reported as
            // heard only once the protocol is READY.
            if (header != null && protocol.state == ProtocolState.READY) {
                protocol.emitPacketHeard(header)
            }
            // Dispatch comes last, after logging and the feed, with configId widened to Long. An
            // exception from processEvent also lands in the catch below and is logged as a parse
            // error.
            protocol.processEvent(event, configId.toLong(), scope)
        } catch (e: Exception) {
            // Written without checking debugEnabled, unlike the raw and parsed entries.
            protocol.debugLog.log(
                nodeId = protocol.nodeId,
                nodeShortName = protocol.logTag,
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Parse error: ${e.message}",
            )
            // header is out of scope here and may never have been computed, so the over-air check
            // is made again on the raw bytes. Such frames are flagged whenever the protocol is not
            // READY and carry no description.
            if (MeshtasticPacketParser.isHeardOverAir(bytes)) {
                PacketFeed.emit(
                    nodeId = protocol.nodeId,
                    protocol = NodeProtocol.MESHTASTIC,
                    bytes = bytes,
                    redactRaw = protocol.state != ProtocolState.READY,
                ) { "" }
            }
        }
    }
}
