/*
 * Turns a Meshtastic routing report into a new send state and a delivery-event kind, words stored
 * events as headlines, and works out the ack wait-line for outgoing Meshtastic DMs. A routing code
 * goes through meshtasticNakSendState and meshtasticDeliveryEventKind independently. Both treat 0
 * as success, and for reports from our own node both single out MESHTASTIC_ROUTING_MAX_RETRANSMIT.
 * For DMs, meshtasticDmAckLine asks meshtasticDmAckDeadlineMs for a deadline on every render and
 * compares it with the caller's clock, so the wait state lives nowhere but in the message.
 */
package chat.ramble.domain.message

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState

/**
 * Only KEY_CONFLICT counts here; every other kind is informational and needs no tap.
 */
fun DeliveryEventKind.isActionable(): Boolean = this == DeliveryEventKind.KEY_CONFLICT

/**
 * Headline text for one [DeliveryEvent], given the sender's display
 * [fromLabel] and the [nodeLabel] naming the node the event concerns.
 */
@Suppress("LongMethod")
fun deliveryEventText(
    event: DeliveryEvent,
    fromLabel: String,
    nodeLabel: String,
): String =
    when (event.kind) {
        DeliveryEventKind.KEY_UNKNOWN ->
            "$fromLabel didn't have your key. Your node sent it. Resend to try again."
        DeliveryEventKind.CANT_DECRYPT -> "$fromLabel couldn't decrypt your message."
        // A missing errorCode is labelled as if it were code 0.
        DeliveryEventKind.REFUSED -> "$fromLabel refused your message: ${
            meshtasticRoutingErrorLabel(event.errorCode ?: 0)
        }"
        DeliveryEventKind.GAVE_UP -> "$nodeLabel gave up after retrying."
        DeliveryEventKind.KEY_PUSHED ->
            "$nodeLabel had no key for $fromLabel. Ramble gave it the key it holds and sent again."
        DeliveryEventKind.KEY_CONFLICT ->
            "$nodeLabel has no key for $fromLabel, and Ramble holds two different ones. Tap to choose which to use."
    }

/** New [SendState] for our message on a Meshtastic node given its routing
 *  error [code] and whether the report came from our local node
 *  ([fromSelf]). Null = leave the state as it is. */
fun meshtasticNakSendState(
    code: Int,
    fromSelf: Boolean,
    current: SendState,
): SendState? =
    when {
        // Order matters: 0 means success and changes nothing. The max-retransmit check must come
        // before the generic fromSelf SENDING branch, or a give-up would mark the message FAILED
        // instead of SENT.
        code == 0 -> null
        // Our own node ran out of retransmits: the message did leave us.
        fromSelf && code == MESHTASTIC_ROUTING_MAX_RETRANSMIT -> {
            if (current == SendState.SENDING) SendState.SENT else null
        }
        // Any other error from our own node fails a message that is still SENDING, while one
        // already past SENDING is left as it is.
        fromSelf && current == SendState.SENDING -> SendState.FAILED
        fromSelf -> null
        // A delivered message isn't undone by a later rejection.
        current == SendState.DELIVERED -> null
        else -> SendState.FAILED
    }

/**
 * Maps a Meshtastic routing [code] (0 = success) to the [DeliveryEvent]
 * kind to raise, or null when there is none to report.
 *
 * For reports from our own node ([fromSelf]) only running out of
 * retransmits is raised.
 */
fun meshtasticDeliveryEventKind(
    code: Int,
    fromSelf: Boolean,
): DeliveryEventKind? =
    when {
        code == 0 -> null
        // Our own node's other codes raise no event, even ones that would map to a kind below if a
        // peer had sent them.
        fromSelf ->
            if (code == MESHTASTIC_ROUTING_MAX_RETRANSMIT) DeliveryEventKind.GAVE_UP else null
        code == 35 -> DeliveryEventKind.KEY_UNKNOWN
        code == 6 || code == 34
            -> DeliveryEventKind.CANT_DECRYPT
        else -> DeliveryEventKind.REFUSED
    }

// --- Meshtastic own-ACK awaiting -------------
//
// The deadline is derived live from the message (send state + relays),
// never persisted.

const val MESHTASTIC_ROUTING_MAX_RETRANSMIT = 5
/**
 * Two minutes: 2 × 60 × 1000 = 120 000 ms.
 */
const val MESHTASTIC_DM_ACK_WAIT_MS: Long = 2L * 60L * 1000L

const val SENT_NO_RECEIPT_LABEL = "Sent \u00b7 direct, no delivery receipt"

/** True when we sent a Meshtastic DM over a direct link (0 hops), for
 *  which no delivery receipt is expected. */
fun meshtasticDmHasNoReceipt(
    message: Message,
    protocol: NodeProtocol?,
): Boolean =
    protocol == NodeProtocol.MESHTASTIC &&
        message.isOutgoing &&
        message.dmContactId != null &&
        // Only a confirmed 0 is "direct"; unknown hops don't count.
        message.hopStart == 0

/**
 * When, if ever, the ACK for an outgoing Meshtastic DM is due. Null = no
 * wait-line: not an outgoing Meshtastic DM, no send state to time from,
 * or a 0-hop direct link (no receipt expected at all).
 *
 * - Repeated: time of the earliest relay (or of the message, if no relay
 *   has one) + [MESHTASTIC_DM_ACK_WAIT_MS].
 * - Sent: the message's own timestamp.
 */
fun meshtasticDmAckDeadlineMs(
    message: Message,
    protocol: NodeProtocol?,
): Long? {
    // The same four conditions as meshtasticDmHasNoReceipt, negated. A null hopStart passes this
    // check, so unknown hop counts still get a wait-line.
    if (protocol != NodeProtocol.MESHTASTIC ||
        !message.isOutgoing ||
        message.dmContactId == null ||
        message.hopStart == 0
    ) {
        return null
    }
    return when (message.sendState) {
        // Example: relay timestamps 800, null and 1000 give a minimum of 800, so the deadline is
        // 120 800. With no timestamped relay, the deadline is message.timestampMs + 120 000.
        SendState.REPEATED ->
            (message.relays.mapNotNull { it.timestampMs }.minOrNull() ?: message.timestampMs) +
                MESHTASTIC_DM_ACK_WAIT_MS
        // A SENT DM's deadline is its own send time, so any render from that time on shows the No
        // ack line.
        SendState.SENT -> message.timestampMs
        else -> null
    }
}

/** The wait-line at render time [nowMs]: `Waiting for ack` before the
 *  deadline, `No ack from <name>` once it has passed, null when no ack
 *  is expected. */
fun meshtasticDmAckLine(
    message: Message,
    protocol: NodeProtocol?,
    recipientLabel: String,
    nowMs: Long,
): String? {
    val deadlineMs = meshtasticDmAckDeadlineMs(message, protocol) ?: return null
    return when {
        // The comparison is strict: at exactly the deadline the line already reads No ack.
        nowMs < deadlineMs -> "Waiting for ack"
        else -> "No ack from $recipientLabel"
    }
}
