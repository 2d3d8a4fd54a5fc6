/*
 * Holds one channel assignment row, linking a node and channel to a slot index.
 */
package chat.ramble.db

data class ChannelAssignmentEntity(
    val id: String,
    val nodeId: String,
    val channelId: String,
    val slotIndex: Long,
    val deviceReportedName: String,
    val cached: Long,
)
