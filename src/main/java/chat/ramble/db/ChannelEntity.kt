/*
 * One channel row: id, protocol, name, optional psk bytes, creation time.
 */
package chat.ramble.db

data class ChannelEntity(
    val id: String,
    val protocol: String,
    val name: String,
    val psk: ByteArray?,
    val createdMs: Long,
)
