package chat.ramble.protocol

/**
 * Connecting to the radio failed.
 */
class TransportConnectException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
