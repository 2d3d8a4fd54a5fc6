/*
 * Turns interpreted APRS frames into stored state: evidence about a heard station is merged into
 * its persisted contact, and channel or direct messages are deduplicated, stored with the raw TNC2
 * text of their frame, and emitted as events. The stations cache, the dedup window, the
 * conversation keys and currentTnc2 are shared by every path. currentTnc2 is only read here, so it
 * has to hold the current frame before a store path runs. Direct messages are acked and settle
 * reply-acks before the dedup check, so repeats are still answered.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.MutableSharedFlow

class AprsProtocol(
    private val nodeId: String,
    private val store: AprsStore,
    private val clock: () -> Long,
) {

    /**
     * Created with no replay or buffer, so emit suspends until collectors take the event, and
     * events emitted while nothing collects are lost.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>()

    /** Our channel conversation keys by slot. */
    private var conversationKeys = emptyMap<Int, String>()

    /** Raw TNC2 display form of the frame currently being stored. */
    private var currentTnc2: String? = null

    /** Suppresses inbound messages that were already heard. */
    private val dedup = AprsDedup(clock)

    /** Last known station details by upper-cased call-SSID. */
    private val stations = HashMap<String, KnownStation>()

    /**
     * Persist a contact for a station we actually heard. Symbol, hardware,
     * comment and PHG take the newest non-null value; the contact is only
     * rewritten when something changed.
     */
    private suspend fun recordStation(evidence: StationEvidence) {
        // Upper-casing makes call-SSIDs that differ only in letter case share one cache entry and
        // one contact id.
        val key = evidence.callSsid.uppercase()
        val id = Contact.aprsId(key)
        // Checks the cache first and falls back to the stored contact. An UNKNOWN stored role
        // becomes null, so merge sees no prior role. A station seen for the first time leaves
        // earlier null.
        val earlier = stations[key] ?: store.getContact(id)?.let {
            KnownStation(
                it.role.takeIf { role -> role != ContactRole.UNKNOWN },
                it.aprsSymbol,
                it.hardwareModel,
                it.aprsComment,
                it.aprsPhg,
            )
        }
        // If merge yields no role, the station is recorded as APRS_TRACKER.
        val role = AprsStationClassifier.merge(earlier?.role, evidence.role) ?: ContactRole.APRS_TRACKER
        // Each field prefers the new evidence and keeps the earlier value when the evidence lacks
        // it. For example, a frame with no comment keeps the stored comment.
        val merged = KnownStation(
            role,
            evidence.symbol?.toString() ?: earlier?.symbol,
            evidence.hardware ?: earlier?.hardware,
            evidence.comment ?: earlier?.comment,
            evidence.phg ?: earlier?.phg,
        )
        // A first sighting never takes this branch because earlier is null. A station loaded
        // unchanged from the store is only cached here, with no rewrite.
        if (earlier == merged) {
            stations[key] = merged
            return
        }
        // lastHeardAt and lastBeaconAt get the same timestamp.
        val now = clock()
        store.upsertContact(
            Contact(
                id,
                null,
                key,
                null,
                key,
                hardwareModel = merged.hardware,
                role = role,
                preferredProtocol = NodeProtocol.APRS,
                lastHeardAt = now,
                aprsSymbol = merged.symbol,
                aprsComment = merged.comment,
                aprsPhg = merged.phg,
                lastBeaconAt = now,
            ),
        )
        // The cache is updated after the upsert, so an upsert that throws leaves the earlier
        // cached state in place.
        stations[key] = merged
    }

    private suspend fun storeChannelMessage(
        interpretation: AprsInterpretation,
        content: AprsContent.ChannelMessage,
        now: Long,
    ) {
        val channelKey =
            conversationKeys[content.slot] ?: return // slot not configured on us: ignore
        // Dedup compares the untagged text, so the slot 2 prefix never affects duplicate
        // detection.
        if (dedup.isRepeatedMessage(interpretation.source, content.addressee, content.text, now)) return
        // On slot 2 the stored text is tagged with the addressee.
        val text =
            if (content.slot == 2) {
                "[${content.addressee}] ${content.text}"
            } else {
                content.text
            }
        // For example, slot 2 with addressee ALL and text hi stores "[ALL] hi" under the slot's
        // channel key.
        val message =
            withExtension(
                inboundMessage(interpretation, content.addressee, content.messageId, text, now).copy(
                    channelKey = channelKey,
                ),
                interpretation.source,
                content.messageId,
                channelKey,
                null,
                now,
            )
        // The message is persisted and its raw frame saved under the same id before the event is
        // emitted, so collectors only see stored messages.
        store.insertChannelMessage(message, channelKey)
        store.saveRawPacket(message.id, currentTnc2, now)
        rememberFrameMessage(message.id, now)
        _events.emit(ProtocolEvent.MessageReceived(message))
    }

    private suspend fun storeDirectMessage(
        interpretation: AprsInterpretation,
        content: AprsContent.DirectMessage,
        now: Long,
    ) {
        val contactId = Contact.aprsId(interpretation.source)
        // Without a station address of our own, the method returns before acking or storing
        // anything.
        val ourCall = stationAddress()?.text ?: return
        // Duplicates are acked too; only the row insert is skipped.
        content.messageId?.let { sendAck(interpretation.source, it, now) }
        // A reply-ack carried in this message settles one of ours.
        content.replyAck?.let { settleDm(interpretation.source, it, true, now) }
        // Our own call stands in as the addressee in the dedup key.
        if (dedup.isRepeatedMessage(interpretation.source, ourCall, content.text, now)) return
        val message =
            withExtension(
                inboundMessage(interpretation, ourCall, content.messageId, content.text, now).copy(
                    dmContactId = contactId,
                ),
                interpretation.source,
                content.messageId,
                null,
                contactId,
                now,
            )
        store.insertDirectMessage(message, contactId)
        store.saveRawPacket(message.id, currentTnc2, now)
        rememberFrameMessage(message.id, now)
        _events.emit(ProtocolEvent.MessageReceived(message))
    }

    /**
     * The id joins node, source, addressee, message id and time. For example, node n1, source SRC,
     * addressee DST, no message id and now 1000 give "n1:aprs:SRC>DST:-:1000". Internet-relayed
     * messages get no hop count, and heardVia prefers the gateway, else the last path hop.
     */
    private fun inboundMessage(
        interpretation: AprsInterpretation,
        toNum: String,
        aprsMessageId: String?,
        text: String,
        now: Long,
    ) = Message(
        id = "$nodeId:aprs:${interpretation.source}>$toNum:${aprsMessageId ?: "-"}:$now",
        channelKey = null,
        dmContactId = null,
        fromNum = nodeId,
        toNum = Contact.aprsId(interpretation.source),
        isFromMe = false,
        text = text,
        receivedAt = now,
        hopsAway = if (interpretation.viaInternet) null else interpretation.heard.hops,
        heardVia = interpretation.gateway ?: interpretation.heard.via.lastOrNull(),
        viaPath = interpretation.heard.via,
        viaInternet = interpretation.viaInternet,
    )
}
