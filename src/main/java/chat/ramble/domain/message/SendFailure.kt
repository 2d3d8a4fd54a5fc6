/*
 * Turns a failed send into text for the user. Routing error codes become fixed labels through
 * meshtasticRoutingErrorLabel. A stored label is later matched back by exact string equality to
 * choose a one-line recovery hint. sendFailureHint first handles direct messages that failed to
 * decrypt: it compares the node the message was addressed to with the contact's current node and
 * can return a node-ID-change hint. Every other case falls through to genericSendFailureHint.
 * Because hints are keyed on the exact label text, editing a label's wording changes which hint,
 * if any, is shown for it.
 */
package chat.ramble.domain.message

// ── Send error labels ─────────────────────────────────────────────────────────
//
// Human-readable labels for a failed send. The first group corresponds to the
// Meshtastic routing error codes mapped in meshtasticRoutingErrorLabel.

internal const val SEND_ERROR_NO_ROUTE = "No route to recipient"
internal const val SEND_ERROR_GOT_NAK = "Got NAK"
internal const val SEND_ERROR_TIMEOUT = "Send timed out"
internal const val SEND_ERROR_NO_INTERFACE = "No interface available"
/**
 * isDecryptFailure also treats this label as a decrypt failure, and its generic hint differs
 * between direct and channel messages.
 */
internal const val SEND_ERROR_NO_CHANNEL = "No channel available"
internal const val SEND_ERROR_TOO_LARGE = "Message too large to send"
internal const val SEND_ERROR_NO_RESPONSE = "No response from recipient"
internal const val SEND_ERROR_DUTY_CYCLE = "Duty cycle limit reached"
internal const val SEND_ERROR_BAD_REQUEST = "Recipient rejected the request"
internal const val SEND_ERROR_NOT_AUTHORIZED = "Not authorized on this channel"
internal const val SEND_ERROR_PKI_FAILED = "PKI send failed"
/**
 * isDecryptFailure treats this label as a decrypt failure, so a direct message with it may get the
 * node-ID-change hint.
 */
internal const val SEND_ERROR_PKI_UNKNOWN_PUBKEY = "Recipient has no key to decrypt"
internal const val SEND_ERROR_ADMIN_SESSION = "Admin session key expired"
internal const val SEND_ERROR_ADMIN_KEY = "Admin key not authorized"
internal const val SEND_ERROR_RATE_LIMIT = "Rate limit exceeded"
internal const val SEND_ERROR_NO_PUBLIC_KEY = "No public key for recipient"

// Failures where the message may never have reached the local node.
internal const val SEND_ERROR_INTERRUPTED = "send interrupted"

/**
 * genericSendFailureHint groups this label with SEND_ERROR_INTERRUPTED and SEND_ERROR_TRANSPORT
 * under a single "never reached your node" hint.
 */
internal const val SEND_ERROR_NO_CONFIRMATION = "no confirmation from radio"

internal const val SEND_ERROR_TRANSPORT = "transport error"

/**
 * Map a Meshtastic routing error code to its human-readable send error label.
 * Unmapped codes fall back to a label carrying the numeric code.
 */
internal fun meshtasticRoutingErrorLabel(code: Int): String = when (code) {
    // Codes must match exactly. Gaps such as 5 fall to the else branch, so code 5 yields "Send
    // failed (code 5)". That label equals no constant, so genericSendFailureHint returns null for
    // it.
    1 -> SEND_ERROR_NO_ROUTE
    2 -> SEND_ERROR_GOT_NAK
    3 -> SEND_ERROR_TIMEOUT
    4 -> SEND_ERROR_NO_INTERFACE
    6 -> SEND_ERROR_NO_CHANNEL
    7 -> SEND_ERROR_TOO_LARGE
    8 -> SEND_ERROR_NO_RESPONSE
    9 -> SEND_ERROR_DUTY_CYCLE
    32 -> SEND_ERROR_BAD_REQUEST
    33 -> SEND_ERROR_NOT_AUTHORIZED
    34 -> SEND_ERROR_PKI_FAILED
    35 -> SEND_ERROR_PKI_UNKNOWN_PUBKEY
    36 -> SEND_ERROR_ADMIN_SESSION
    37 -> SEND_ERROR_ADMIN_KEY
    38 -> SEND_ERROR_RATE_LIMIT
    39 -> SEND_ERROR_NO_PUBLIC_KEY
    else -> "Send failed (code $code)"
}

/**
 * True for the failures where the recipient's node received the packet but
 * couldn't decrypt it.
 */
private fun isDecryptFailure(sendError: String?): Boolean =
    sendError == SEND_ERROR_PKI_UNKNOWN_PUBKEY || sendError == SEND_ERROR_NO_CHANNEL

/** Lowercase hex with the Meshtastic `!` prefix, e.g. `1C7F6E4E` → `!1c7f6e4e`. */
private fun nodeIdLabel(hexId: String): String = "!${hexId.lowercase()}"

/**
 * A one-line, user-facing recovery hint for a failed send, keyed on
 * [sendError]. Returns null when there's no specific hint.
 *
 * For a DM whose failure is a decrypt failure, [sentToHexId] is the node the
 * message was addressed to and [contactHexId] is the contact's current node ID.
 * When they differ, the contact's node ID changed after this message was
 * addressed, so the hint says that sending again will reach them.
 */
internal fun sendFailureHint(
    sendError: String?,
    isDirectMessage: Boolean,
    sentToHexId: String? = null,
    contactHexId: String? = null,
): String? {
    // Only direct messages failing with SEND_ERROR_NO_CHANNEL or SEND_ERROR_PKI_UNKNOWN_PUBKEY
    // reach the node comparison. Channel sends and all other errors go straight to the generic
    // hints.
    if (isDirectMessage && isDecryptFailure(sendError)) {
        // Both IDs must be non-null and non-empty. The comparison ignores case, so "1C7F6E4E"
        // against "1c7f6e4e" counts as the same node and gives no change hint.
        if (!sentToHexId.isNullOrEmpty() && !contactHexId.isNullOrEmpty() &&
            !sentToHexId.equals(contactHexId, ignoreCase = true)
        ) {
            // For example, sentToHexId "AB12" and contactHexId "cd34" produce "Their node ID
            // changed from !ab12 to !cd34." followed by the retry advice.
            return "Their node ID changed from ${nodeIdLabel(sentToHexId)} to " +
                "${nodeIdLabel(contactHexId)}. This went to the old one — send it again " +
                "and it will reach them."
        }
    }
    // When the IDs match or either one is missing, a decrypt failure still receives its generic
    // hint for that label.
    return genericSendFailureHint(sendError, isDirectMessage)
}

/** The hint set used when no contact-vs-send node comparison applies. */
private fun genericSendFailureHint(sendError: String?, isDirectMessage: Boolean): String? =
    when (sendError) {
        // The when compares by string equality against the label constants, so a null or unlisted
        // sendError returns null.
        SEND_ERROR_TOO_LARGE ->
            "Shorten the message and send it again."
        SEND_ERROR_INTERRUPTED, SEND_ERROR_NO_CONFIRMATION, SEND_ERROR_TRANSPORT ->
            "The message never reached your node. Check the connection to it, then retry."
        SEND_ERROR_NO_PUBLIC_KEY ->
            "Your node doesn't have their public key yet. Wait for their node info to " +
                "arrive, then retry."
        SEND_ERROR_NOT_AUTHORIZED ->
            "Your node isn't authorized to send on this channel."
        // Here the same label reads differently: a direct message gets a stale-key hint, and a
        // channel message gets a re-share hint.
        SEND_ERROR_NO_CHANNEL ->
            if (isDirectMessage) {
                "Their node received this but couldn't decrypt it, usually a stale " +
                    "key or a node ID that changed. Have them reboot their node, then " +
                    "retry once it has re-announced itself."
            } else {
                "Their node doesn't have this channel's key. Re-share the channel with them."
            }
        SEND_ERROR_DUTY_CYCLE ->
            "Your radio hit the airtime limit for this region. Wait a minute and retry."
        SEND_ERROR_NO_ROUTE ->
            "No path to them right now. Move closer, or wait for a repeater between you to come back."
        SEND_ERROR_PKI_UNKNOWN_PUBKEY ->
            "Their node doesn't have your key yet — yours just re-sent it, so try again " +
                "in a few seconds. If it keeps failing, their node ID has changed: wait " +
                "for a fresh node info from them, then remove the stale contact."
        SEND_ERROR_PKI_FAILED ->
            "The key your node has stored for them no longer matches theirs. Remove the " +
                "contact so your node can relearn it."
        SEND_ERROR_NO_INTERFACE ->
            "The node has no radio interface enabled for this send. Check its LoRa settings."
        SEND_ERROR_NO_RESPONSE ->
            "Their node never answered — it may be powered off, asleep, or out of range."
        SEND_ERROR_RATE_LIMIT ->
            "You're sending faster than the mesh allows. Wait a few seconds and retry."
        SEND_ERROR_GOT_NAK ->
            "Their node rejected the packet. Retry; if it persists, have them reboot their node."
        else -> null
    }
