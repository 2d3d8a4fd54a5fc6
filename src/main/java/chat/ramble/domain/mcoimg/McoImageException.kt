package chat.ramble.domain.mcoimg

/**
 * Thrown when an `.mco` image cannot be read or written.
 */
class McoImageException(message: String) : IllegalArgumentException(message)
