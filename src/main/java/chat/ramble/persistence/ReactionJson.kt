/*
 * Holds one emoji reaction to a message, serializable with kotlinx.serialization.
 */
package chat.ramble.persistence

import kotlinx.serialization.Serializable

/**
 * The null default lets JSON without sendState still decode.
 */
@Serializable
data class ReactionJson(
    val messageId: String,
    val fromContactId: String,
    val emoji: String,
    val timestampMs: Long,
    val sendState: String? = null,
)
