/*
 * Detects when this node's own outgoing MeshCore messages are heard being forwarded by other
 * nodes, and marks them REPEATED along with the relay nodes seen. handleHeardPacket is the entry
 * point for heard packets. It sends payload type 2 to handleHeardDmRepeat and looks up type 5 in
 * pendingChannelRepeats. Both paths end in messageRepository.updateSendState. Relay lists are
 * grown through addFinalHopRelay or a direct-route hop lookup, so each hearing adds at most one
 * relay. cachedNetworkId is the only field marked volatile.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.meshtastic.firstRepeatAttempts
import chat.ramble.util.currentTimeMs

class MeshCoreProtocol(
    private val nodeId: String,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val debugLog: DebugLogManager,
) {

    private var myDeviceName: String = ""

    /**
     * Keyed by message id. Only its attempts count is read here, and a missing entry counts as 0
     * when computing txAttempts.
     */
    private val dmRetries = mutableMapOf<String, DmRetry>()
    /**
     * Keyed by a PacketHashKey built from the payload. LinkedHashMap keeps entries in insertion
     * order.
     */
    private val pendingChannelRepeats = LinkedHashMap<PacketHashKey, PendingRepeat>()
    /**
     * Searched from the newest end, so when several entries qualify, the latest send wins.
     */
    private val pendingDmRepeats = mutableListOf<PendingDmRepeat>()

    /**
     * While this is null, no presence lookup happens, the outbound path is empty, and a
     * direct-route DM hearing adds no relay.
     */
    @Volatile
    private var cachedNetworkId: String? = null

    /**
     * Handles a heard packet: records its path and reception, then matches direct
     * messages (payload type 2) and channel messages (payload type 5) against
     * pending outgoing repeats and marks a matched message as repeated.
     */
    private suspend fun handleHeardPacket(event: MeshCorePacketParser.Event.HeardPacket) {
        // Path indexing and reception noting run for every heard packet, before any payload-type
        // filtering.
        indexIncomingHeardPath(event)
        noteHeardReception(event)
        if (event.payloadType == 2) {
            handleHeardDmRepeat(event)
            return
        }
        if (event.payloadType != 5) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                "Heard: type=0x${event.payloadType.toString(16)} hash=${event.packetHash.toHex()}" +
                    " (no outgoing-repeat match for this type)",
            )
            return
        }
        val nowMs = currentTimeMs()
        // Expiry runs before the lookup so that a stale entry cannot be matched.
        expirePendingRepeats(nowMs)
        // When payloadKey yields null there is no key, so the lookup is skipped and handling falls
        // through to openLive.
        val key = MeshCoreGroupCipher.payloadKey(event.payload)?.let { PacketHashKey(it) }
        val repeat = key?.let { pendingChannelRepeats[it] }
        if (repeat == null) {
            // A true result from openLive ends handling without logging a miss.
            if (openLive(event)) return
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                "Heard GRP_TXT hash=${event.packetHash.toHex()} pending=${pendingChannelRepeats.size} (no match)",
            )
            return
        }
        val message = messageRepository.getById(repeat.messageId)
        if (message == null) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                "Repeat-detect: HIT but message ${repeat.messageId} not found",
            )
            return
        }
        // DELIVERED is never downgraded to REPEATED by a late hearing.
        if (message.sendState == SendState.DELIVERED) return
        val relays = addFinalHopRelay(
            message.relays, event, currentTimeMs(),
            firstRepeatAttempts(message, repeat.attempt),
        )
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "Repeat-detect: HIT hash=${event.packetHash.toHex()} hops=${event.path.toPathHopHexes(event.hashSize).size}" +
                " relays=${relays.size} \u2192 REPEATED \"${message.body.take(40)}\"",
        )
        // The pending entry is not removed here, so a later hearing of the same packet can still
        // add another final-hop relay.
        messageRepository.updateSendState(repeat.messageId, SendState.REPEATED, relays, nowMs, nowMs)
    }

    /** Appends the last hop of the heard path as a relay unless it is already listed. */
    private fun addFinalHopRelay(
        relays: List<RelayInfo>,
        event: MeshCorePacketParser.Event.HeardPacket,
        nowMs: Long,
        txAttempts: Int? = null,
    ): List<RelayInfo> {
        // Takes the last hop, so hops ["a1","b2"] give "b2". An empty path leaves the relays
        // unchanged.
        val lastHop = event.path.toPathHopHexes(event.hashSize).lastOrNull() ?: return relays
        // The comparison ignores case and the stored id is lowercased, so "B2" and "b2" count as
        // the same relay.
        if (relays.any { it.hexId.equals(lastHop, ignoreCase = true) }) return relays
        return relays + RelayInfo(
            hexId = lastHop.lowercase(),
            rssi = event.rssi,
            snr = event.snr,
            timestamp = nowMs,
            txAttempts = txAttempts,
        )
    }

    private suspend fun handleHeardDmRepeat(event: MeshCorePacketParser.Event.HeardPacket) {
        // Bytes 0 and 1 are read as the destination and source hashes, so shorter payloads are
        // ignored.
        if (event.payload.size < 2) return
        val nowMs = currentTimeMs()
        // Entries sent more than 120 000 ms (two minutes) ago are dropped on every DM hearing.
        pendingDmRepeats.removeAll { nowMs - it.sentAtMs > 120_000L }
        val destHash = event.payload[0]
        val srcHash = event.payload[1]
        // Prefer an entry already bound to this packet hash, otherwise the newest
        // unbound entry whose destination and source hashes match the payload.
        val bound = pendingDmRepeats.lastOrNull { it.boundHash?.contentEquals(event.packetHash) == true }
        val repeat = bound
            ?: pendingDmRepeats.lastOrNull {
                it.boundHash == null && it.destHash == destHash && it.srcHash == srcHash
            }
            ?: return
        // Binding means later hearings of this same packet hash match this entry first, even when
        // another unbound entry has equal dest and src hashes.
        repeat.boundHash = event.packetHash
        val message = messageRepository.getById(repeat.messageId) ?: return
        if (message.sendState == SendState.DELIVERED) return
        val pathHops = event.path.toPathHopHexes(event.hashSize)
        val relays = message.relays.toMutableList()
        val retry = dmRetries[repeat.messageId]
        val txAttempts = firstRepeatAttempts(message, retry?.attempts ?: 0)
        // For a flood-routed hearing, the list becomes the stored relays plus the heard path's
        // final hop, if that hop is new.
        if (!event.isDirectRoute) {
            relays.clear()
            relays.addAll(addFinalHopRelay(message.relays, event, nowMs, txAttempts))
        } else {
            val outboundPath = message.dmContactId?.let { contactId ->
                cachedNetworkId?.let { networkId -> contactRepository.getPresence(contactId, networkId) }
            }?.outboundPath ?: emptyList()
            // The relay that forwarded to us sits just before the hops still left on the heard path.
            val relayHop = outboundPath.getOrNull(outboundPath.size - pathHops.size - 1)
            if (relayHop != null && relays.none { it.hexId.equals(relayHop, ignoreCase = true) }) {
                relays.add(
                    RelayInfo(
                        hexId = relayHop.lowercase(),
                        rssi = event.rssi,
                        snr = event.snr,
                        timestamp = nowMs,
                        txAttempts = txAttempts,
                    )
                )
            }
        }
        // Masking with 0xff prints the hash bytes as 0..255 instead of signed values.
        val matchedBy = if (bound != null) {
            "bound"
        } else {
            "dest=${destHash.toInt() and 0xff} src=${srcHash.toInt() and 0xff}"
        }
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "Repeat-detect: DM HIT hash=${event.packetHash.toHex()} ($matchedBy) hops=${pathHops.size}" +
                " \u2192 REPEATED \"${message.body.take(40)}\"",
        )
        messageRepository.updateSendState(repeat.messageId, SendState.REPEATED, relays, nowMs, nowMs)
    }
}
