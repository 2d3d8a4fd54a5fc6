package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot

// The slot's cached clock offset, marked stale when it was read before
// the current tick.
fun nodeClock(slot: ConnectionSlot?, nowMs: Long?): NodeClock? {
    val offset = slot?.clockOffsetMs ?: return null
    val readAt = slot.clockReadAtMs ?: 0L
    return NodeClock(
        offset,
        nowMs != null && readAt < nowMs,
    )
}
