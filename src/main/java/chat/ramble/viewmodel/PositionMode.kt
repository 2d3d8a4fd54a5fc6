package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot

// Re-emits the slot on every tick; the tick value itself is ignored.
fun positionMode(slot: ConnectionSlot?, nowMs: Long): ConnectionSlot? {
    return slot
}
