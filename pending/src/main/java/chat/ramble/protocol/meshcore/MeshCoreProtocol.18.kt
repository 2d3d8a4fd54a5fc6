/*
 * Keeps the node's channel state for MeshCore and handles "live" channels, whose group texts are
 * encrypted and decrypted here rather than on the device. loadLiveChannels fills the live set and
 * the two slot maps, channelIndexToId and channelSecretsByIndex. openLive and liveGroupText then
 * read those maps to decode heard packets and to build raw send frames. Both paths share liveSeen,
 * so a frame we send and later hear back is dropped as already seen. registerPendingRepeat only
 * works after the slot secret and the device name are known, because it rebuilds the exact payload
 * we sent.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.protocol.LiveChannel
import chat.ramble.protocol.LiveChannels
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val channelRepository: ChannelRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val debugLog: DebugLogManager
) {
    /**
     * Exactly one of frame or failure is set: liveGroupTextFail sets only failure, and the success
     * path sets only frame. scope is the flood scope name, or empty when the send is unscoped.
     */
    private class LiveFrame(val frame: ByteArray?, val failure: String?, val scope: String)

    private val framer = MeshCoreFramer()
    private val live = MeshCoreLiveChannels()
    /**
     * Used as an insertion-ordered set of group-text payload keys and handed to evictIfNeeded with
     * a cap of 512. Both receiving and sending add to it.
     */
    private val liveSeen = LinkedHashMap<PacketHashKey, Unit>()
    private val stateMutex = Mutex()

    /** Path hash mode reported by the node, or null before it is known. */
    private val _pathHashMode = MutableStateFlow<Int?>(null)

    /**
     * Stays 0 until a version is known, so liveGroupText refuses live sends until a value of at
     * least 13 arrives.
     */
    private val _firmwareVerCode = MutableStateFlow(0)

    /** The node's own name; part of every group-text payload we build. */
    private var myDeviceName: String = ""

    /**
     * Our own channel sends that may come back as repeats, keyed by the payload key of the
     * group-text payload we sent.
     */
    private val pendingChannelRepeats = LinkedHashMap<PacketHashKey, PendingRepeat>()

    /**
     * Maps radio channel index → our internal channel ID.
     *
     * Live channels sit here too under their own indices (see [LiveChannels]).
     */
    private val channelIndexToId = mutableMapOf<Int, String>()
    /** Radio slot → channel secret. Read to recompute the packet hash of our own sends. */
    private val channelSecretsByIndex = mutableMapOf<Int, ByteArray>()

    /**
     * Program or overwrite a device channel slot via `CMD_SET_CHANNEL`.
     *
     * @param slotIndex Device channel-slot index to program.
     * @param name Channel name.
     * @param secret The channel secret to store in the slot.
     */
    suspend fun sendSetChannel(slotIndex: Int, name: String, secret: ByteArray): Boolean =
        withContext(Dispatchers.Default) { sendSetChannelBlock(slotIndex, name, secret) }

    /**
     * Clear a device channel slot.
     *
     * @param slotIndex Device channel-slot index to clear.
     */
    suspend fun sendDeleteChannel(slotIndex: Int): Boolean =
        withContext(Dispatchers.Default) { deleteChannelBlock(slotIndex) }

    /**
     * Rebuilds the group-text payload we sent from the slot secret, our name, the text and the
     * timestamp, then stores a PendingRepeat under its payload key. Without the secret or the name
     * the payload can't be rebuilt, so the send is only logged and not tracked.
     */
    private fun registerPendingRepeat(
        channelIndex: Int,
        text: String,
        unixSeconds: Int,
        messageId: String,
        attempt: Int = 1
    ) {
        val secret = channelSecretsByIndex[channelIndex]
        if (secret == null) {
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.EVENT,
                "Repeat-detect: SKIP (no secret for ch=$channelIndex; known=${channelSecretsByIndex.keys})"
            )
            return
        }
        if (myDeviceName.isEmpty()) {
            debugLog.log(
                nodeId,
                "",
                DebugLogEntry.Direction.EVENT,
                "Repeat-detect: SKIP (myDeviceName empty for ch=$channelIndex)"
            )
            return
        }

        // Repeat detection uses the recomputable group-text dedup hash, not payload
        // + the firmware-rewritten timestamp.
        val groupTextPayload =
            MeshCoreGroupCipher.buildGroupTextPayload(secret, myDeviceName, text, unixSeconds)
        // The packet hash is only written to the debug log; matching uses the payload key.
        val packetHash =
            MeshCoreGroupCipher.calculatePacketHash(5, groupTextPayload) // 5 = PAYLOAD_TYPE_GRP_TXT
        // If no payload key can be derived, the send goes untracked and nothing is logged.
        val payloadKey =
            MeshCoreGroupCipher.payloadKey(groupTextPayload) ?: return
        val now = currentTimeMs()
        // Expiring before inserting keeps entries in send-time order, which expirePendingRepeats
        // relies on to stop early.
        expirePendingRepeats(now)
        pendingChannelRepeats[PacketHashKey(payloadKey)] = PendingRepeat(messageId, now, attempt)
        evictIfNeeded(pendingChannelRepeats, 200)
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.EVENT,
            "Repeat-detect: REGISTER ch=$channelIndex ts=$unixSeconds hash=${packetHash.toHex()} \"${
                text.take(
                    40
                )
            }\""
        )
    }

    /**
     * Rebuild the live channel set from [assignments]. Only assignments whose channel has a
     * 16-byte PSK become live channels.
     */
    suspend fun loadLiveChannels(assignments: List<ChannelAssignment>) {
        // The repository lookups run before taking the lock. Channels that are missing, have no
        // PSK, or have a PSK that is not 16 bytes are dropped here.
        val pairs = assignments.mapNotNull { assignment ->
            val channel = channelRepository.getById(assignment.channelId) ?: return@mapNotNull null
            val psk = channel.psk?.takeIf { it.size == 16 } ?: return@mapNotNull null
            LiveChannel(assignment.slotIndex, channel.name, psk) to channel.id
        }
        stateMutex.withLock {
            live.setChannels(pairs.map { it.first })
            // Only indices that LiveChannels::isLive accepts are cleared, so mappings for ordinary
            // device slots survive the rebuild.
            channelIndexToId.keys.removeAll(LiveChannels::isLive)
            channelSecretsByIndex.keys.removeAll(LiveChannels::isLive)
            pairs.forEach { (channel, id) ->
                channelIndexToId[channel.index] = id
                channelSecretsByIndex[channel.index] = channel.secret
            }
        }
    }

    /**
     * Try to read a heard packet as a live group text. Returns whether it was consumed.
     */
    private suspend fun openLive(event: MeshCorePacketParser.Event.HeardPacket): Boolean {
        // Direct-routed packets are never treated as live group text.
        if (live.channels.isEmpty() || event.isDirectRoute) return false
        val (channel, plain) = live.open(event.payload) ?: return false
        // A packet that opens but has no payload key still counts as consumed, yet no message is
        // delivered.
        val key = PacketHashKey(MeshCoreGroupCipher.payloadKey(event.payload) ?: return true)
        // Copies heard again via other repeaters, and echoes of our own live sends, are swallowed
        // here.
        if (liveSeen.containsKey(key)) return true
        liveSeen[key] = Unit
        evictIfNeeded(liveSeen, 512)
        if (plain.size < 5) return true
        // GRP_TXT plaintext: [uint32 timestamp][flags][sender ": " text]. Text type
        // (flags >> 2) 0 is plain text.
        if ((plain[4].toInt() and 0xFF) shr 2 != 0) return true
        // Little-endian uint32. For example, bytes 10 00 00 00 (hex) give 16. Values with the top
        // bit set come out negative because the result is an Int.
        val timestamp = (plain[0].toInt() and 0xFF) or
            ((plain[1].toInt() and 0xFF) shl 8) or
            ((plain[2].toInt() and 0xFF) shl 16) or
            ((plain[3].toInt() and 0xFF) shl 24)
        // The path holds hashSize bytes per hop: a 6-byte path with hashSize 2 gives 3 hops.
        val hops = if (event.hashSize > 0) event.path.size / event.hashSize else 0
        // Packs the path-length byte as (hashSize − 1, clamped to 0..2) in the top two bits and
        // hops in the low six. With hashSize 2 and 3 hops: (1 shl 6) or 3 = 67.
        handleIncomingChannelMessage(
            MeshCorePacketParser.channelMessage(
                channel.index,
                ((event.hashSize - 1).coerceIn(0, 2) shl 6) or hops,
                timestamp,
                plain.copyOfRange(5, plain.size).decodeToString(),
                event.snr
            )
        )
        return true
    }

    /**
     * Builds a raw group-text frame for a live channel. The flood scope comes from the
     * network channel of [conversationKey], if any.
     */
    private suspend fun liveGroupText(
        channelIndex: Int,
        wireText: String,
        unixSeconds: Int,
        conversationKey: String?
    ): LiveFrame {
        // The index must still be in the live set; loadLiveChannels may have replaced it.
        val channel = live.channels.find { it.index == channelIndex }
            ?: return liveGroupTextFail("This live channel is no longer set up on this node.")
        if (_firmwareVerCode.value < 13) return liveGroupTextFail(
            "Sending on a live channel needs MeshCore 1.16 or later on this node."
        )

        // The sender name is part of the encrypted payload.
        if (myDeviceName.isEmpty()) {
            return liveGroupTextFail("The node hasn't said its name yet.")
        }

        val payload =
            MeshCoreGroupCipher.buildGroupTextPayload(channel.secret, myDeviceName, wireText, unixSeconds)
        // The region of the conversation's network channel goes through effectiveScope. An empty
        // result, or one starting with "?" or "$", means no scope.
        val scope = conversationKey
            ?.let { networkChannelRepository.getById(it)?.meshcoreRegion }
            .let(::effectiveScope)
            ?.takeUnless { it.isEmpty() || it.startsWith("?") || it.startsWith("$") }
        // Transport codes are only computed for a scoped send, from the region key, payload type 5
        // and the payload.
        val transportCodes = scope?.let {
            MeshCoreRegionKey.transportCode(MeshCoreRegionKey.keyFor(it), 5, payload)
        }
        // If the path hash mode is still unknown, mode 0 is used.
        val frame = framer.buildSendRawPacket(live.rawGroupText(payload, transportCodes, _pathHashMode.value ?: 0))
        // Any frame longer than 176 bytes is rejected rather than sent.
        if (frame.size > 176) {
            return liveGroupTextFail("Too long for a live channel. Shorten the message.")
        }
        // Marking our own payload key here makes openLive treat the echo of this send as already
        // seen.
        MeshCoreGroupCipher.payloadKey(payload)
            ?.let {
                liveSeen[PacketHashKey(it)] = Unit
                evictIfNeeded(liveSeen, 512)
            }
        return LiveFrame(frame, null, scope ?: "")
    }

    private fun liveGroupTextFail(string: String) = LiveFrame(null, string, "")

    /**
     * Drops pending repeats older than 120 seconds. The scan stops at the first newer entry, since
     * entries are inserted in send-time order.
     */
    private fun expirePendingRepeats(nowMs: Long) {
        val cutoff = nowMs - 120_000L
        val iter = pendingChannelRepeats.entries.iterator()
        while (iter.hasNext()) {
            if (iter.next().value.sentAtMs < cutoff) iter.remove() else break // insertion-ordered
        }
    }
}
