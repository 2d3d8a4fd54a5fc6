package chat.ramble.protocol

/**
 * Sending to the radio failed.
 *
 * [mayHaveArrived]: `false` (the default) = the bytes did not reach the radio; `true` = the link
 * dropped while sending, so the radio may have received them.
 */
class TransportSendException(
    message: String,
    cause: Throwable? = null,
    val mayHaveArrived: Boolean = false,
) : Exception(message, cause)
