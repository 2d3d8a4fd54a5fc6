package chat.ramble.protocol

/**
 * The failure reason for a send whose bytes may have reached the radio.
 */
internal const val UNCONFIRMED_SEND_REASON = "the link to the radio dropped while sending"
