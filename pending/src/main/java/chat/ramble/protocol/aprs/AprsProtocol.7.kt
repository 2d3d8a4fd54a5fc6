/*
 * Sends APRS position reports, status reports and messages for one node through whatever transmit
 * station the station provider returns at call time. Each public send checks its preconditions
 * first and reports problems as a failed Result rather than throwing. Manual position and status
 * sends each have their own 30-second throttle, measured with the injected clock. A position can
 * come from fixed coordinates or from the phone fix; it is encoded, transmitted, then parsed back
 * so it can be recorded as outgoing. Channel messages go to the "ALL" addressee for slot 0, or to
 * a hashtag channel that the store finds by node and network.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact

class AprsProtocol(
    val nodeId: String,
    private val store: AprsStore,
    private val station: () -> AprsTxStation?,
    private val clock: () -> Long,
    private val phoneFix: suspend () -> Pair<Double, Double>?,
) {

    /**
     * Time of the last manual send of each kind; null means none yet, so the first send is never
     * throttled. It is set before transmitting, so a send that fails still starts the 30-second
     * wait.
     */
    private var lastManualPositionMs: Long? = null
    private var lastManualStatusMs: Long? = null

    /** The APRS network this node belongs to, if any. */
    private var networkId: String? = null

    /**
     * Calls the station provider on every read, so the answer can change between reads.
     */
    val canTransmit: Boolean
        get() = station() != null

    // ============================================================================================
    // Sending. Everything needs a station; without one, nothing is sent.
    // ============================================================================================

    companion object {
        /** Minimum time between two manual sends of the same kind. */
        private const val MIN_INTERVAL_MS = 30_000L

        /** The slot of the General channel. */
        private const val GENERAL_SLOT = 0
    }

    /** Transmits the station's position now. */
    suspend fun sendPosition(local: Boolean): Result<Unit> {
        val tx = station() ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
        // This check runs before the throttle, so a rejected attempt does not start the wait.
        if (!tx.beacon.hasSource) {
            return Result.failure(IllegalStateException("Choose a position source for this identity first."))
        }
        val now = clock()
        // With a last send at 80_000 and now at 100_000, the gap of 20_000 is under 30_000, so
        // this fails. At 110_000 the send goes through.
        if (lastManualPositionMs?.let { now - it < MIN_INTERVAL_MS } == true) {
            return Result.failure(IllegalStateException("Sent moments ago. Wait a little before sending again."))
        }
        lastManualPositionMs = now
        // Any exception from beaconPosition, such as a missing phone fix, becomes a failed Result
        // here.
        return runCatching {
            val path = if (local) AprsPath.DIRECT else AprsPath.DEFAULT
            beaconPosition(tx, path)
        }
    }

    /** Transmits the station's status text now. */
    suspend fun sendStatus(local: Boolean): Result<Unit> {
        val tx = station() ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
        // A status report carries at most 62 bytes of text.
        val text = clampToBytes(AprsEncoder.sanitizeFreeText(tx.statusText).trim(), 62)
        // Empty text is rejected before the throttle timestamp is touched.
        if (text.isEmpty()) return Result.failure(IllegalStateException("Set a status first."))
        val now = clock()
        if (lastManualStatusMs?.let { now - it < MIN_INTERVAL_MS } == true) {
            return Result.failure(IllegalStateException("Sent moments ago. Wait a little before sending again."))
        }
        lastManualStatusMs = now
        return runCatching {
            val path = if (local) AprsPath.DIRECT else AprsPath.DEFAULT
            transmit(tx, path, AprsEncoder.status(text))
            emitActivity(Contact.aprsId(tx.address.text), ActivityType.STATUS, clock(), generalKey(), ActivityPayload.Status(text), outgoing = true)
        }
    }

    private suspend fun beaconPosition(tx: AprsTxStation, path: AprsPath) {
        val plan = tx.beacon
        val (lat, lon) = when (plan.source) {
            // A FIXED source that lacks either coordinate returns without sending, and the caller
            // still gets success.
            AprsBeaconPlan.Source.FIXED -> (plan.fixedLatitude ?: return) to (plan.fixedLongitude ?: return)
            // A null fix throws, and sendPosition's runCatching turns that into a failure.
            AprsBeaconPlan.Source.PHONE -> phoneFix() ?: throw IllegalStateException("No position fix from the phone")
            AprsBeaconPlan.Source.OFF -> return
        }
        // The comment in a position report is limited to 43 bytes.
        val status = clampToBytes(AprsEncoder.sanitizeFreeText(tx.statusText).trim(), 43)
        val info = AprsEncoder.position(lat, lon, tx.symbol, plan.ambiguity, status, true)
        transmit(tx, path, info)
        // The position is recorded from the parsed packet, not from lat and lon, so it matches
        // what was encoded. If parsing does not give a Position, nothing is recorded.
        val pos = (AprsParser.parse(tx.tocall, info) as? AprsPacket.Position)?.position ?: return
        // Record the position just sent as our own outgoing position.
        emitPosition(Contact.aprsId(tx.address.text), pos, clock(), outgoing = true)
    }

    // ============================================================================================
    // Messaging
    // ============================================================================================

    /** Sends [text] on the channel in [slot], `0` for General. */
    suspend fun sendChannelMessage(
        slot: Int,
        text: String,
        path: AprsPath,
        replyToId: String? = null,
        noGate: Boolean = false,
        oneOff: Boolean = false,
    ): Result<String> {
        if (slot == GENERAL_SLOT) {
            return send("ALL", text, path, direct = false, replyToId = replyToId, noGate = noGate, oneOff = oneOff)
        }
        // Slots 1 and 2 are read only; slots of 3 and above must match a hashtag channel.
        if (slot < 3) {
            return Result.failure(IllegalStateException("This channel is read only."))
        }
        // Hashtag lookup needs the node's network, so a null network fails here.
        val network = networkId ?: return Result.failure(IllegalStateException("This node has no APRS network."))
        // The first stored channel with a matching slot is used.
        val channel = store.hashtagChannels(nodeId, network).firstOrNull { it.slot == slot }
            ?: return Result.failure(IllegalStateException("This channel is not on the node."))
        return sendHashtag(channel, text, path, replyToId, noGate = noGate, oneOff = oneOff)
    }

    /** Sends [text] to the station [toCallSsid] (CALL-SSID). A non-null [via] sends it along
     *  that route. */
    suspend fun sendDirectMessage(
        toCallSsid: String,
        text: String,
        path: AprsPath,
        replyToId: String? = null,
        via: List<String>? = null,
        oneOff: Boolean = false,
    ): Result<String> = send(
        toCallSsid.uppercase(),
        text, path, direct = true, replyToId = replyToId, via = via,
        // A one-off send only applies when no explicit route is given.
        oneOff = oneOff && via == null,
    )
}
