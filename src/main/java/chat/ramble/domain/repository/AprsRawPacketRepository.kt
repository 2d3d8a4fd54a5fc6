package chat.ramble.domain.repository

/**
 * Persists the originally-received TNC2 line for an APRS message.
 */
interface AprsRawPacketRepository {
    /** Stores the raw TNC2 line for [messageId]. */
    suspend fun save(messageId: String, tnc2: String, timestampMs: Long)

    /** Returns the stored TNC2 line for [messageId], or null if unknown. */
    suspend fun get(messageId: String): String?
}
