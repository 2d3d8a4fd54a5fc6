package chat.ramble.persistence

import chat.ramble.db.ChannelAssignmentEntity
import chat.ramble.domain.model.ChannelAssignment

// ─── Entity mapper ────────────────────────────────────────────────────────

internal fun ChannelAssignmentEntity.toAssignment(): ChannelAssignment = ChannelAssignment(
    id = id,
    nodeId = nodeId,
    channelId = channelId,
    slotIndex = slotIndex.toInt(),
    deviceReportedName = deviceReportedName,
    cached = cached != 0L,
)
