package chat.ramble.domain.model

/**
 * At most one assignment per [ChannelAssignment.channelId], chosen with
 * [ChannelAssignment.ON_NODE_FIRST], sorted by [ChannelAssignment.slotIndex].
 */
fun List<ChannelAssignment>.onePerChannel(): List<ChannelAssignment> =
  groupBy { it.channelId }
    .mapValues { (_, rows) -> rows.minWithOrNull(ChannelAssignment.ON_NODE_FIRST)!! }
    .values
    .sortedBy { it.slotIndex }
