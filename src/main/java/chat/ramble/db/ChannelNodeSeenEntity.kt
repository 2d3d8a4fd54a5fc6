/*
 * One row recording when a contact was last seen under a channel key.
 */
package chat.ramble.db

data class ChannelNodeSeenEntity(
    val channelKey: String,
    val contactId: String,
    val lastSeenMs: Long,
)
