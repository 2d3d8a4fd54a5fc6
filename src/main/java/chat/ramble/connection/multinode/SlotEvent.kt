/*
 * Defines the closed set of events that a multi-node session publishes, each wrapping either one
 * decoded protocol message or a link or slot lifecycle change, so consumers can handle them
 * exhaustively with a when expression.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnContactUpdate
import chat.ramble.protocol.multinode.RmnDeviceStatus
import chat.ramble.protocol.multinode.RmnDiscoverResult
import chat.ramble.protocol.multinode.RmnDropped
import chat.ramble.protocol.multinode.RmnPathResult
import chat.ramble.protocol.multinode.RmnRxPacket
import chat.ramble.protocol.multinode.RmnSendStatus
import chat.ramble.protocol.multinode.RmnSlot
import chat.ramble.protocol.multinode.RmnSlotStatus
import chat.ramble.protocol.multinode.RmnTraceResult

/**
 * Events emitted by a [MultiNodeSession].
 */
sealed class SlotEvent {
    /** The link closed. [reason] describes the cause. */
    data class Closed(val reason: String) : SlotEvent()

    /** A slot's state changed; [slot] is its current value. */
    data class Changed(val slot: RmnSlot) : SlotEvent()

    /** A slot was removed. */
    data object Removed : SlotEvent()

    /**
     * Carries an RmnSlotStatus report; unlike Changed, it holds a status value rather than the
     * full slot.
     */
    data class Status(val status: RmnSlotStatus) : SlotEvent()

    data class Device(val status: RmnDeviceStatus) : SlotEvent()

    /**
     * Contact, Rx and Send each pair their payload with a cached flag, and they are the only
     * events that carry one.
     */
    data class Contact(val update: RmnContactUpdate, val cached: Boolean) : SlotEvent()

    data class Rx(val packet: RmnRxPacket, val cached: Boolean) : SlotEvent()

    data class Send(val status: RmnSendStatus, val cached: Boolean) : SlotEvent()

    data class Discover(val result: RmnDiscoverResult) : SlotEvent()

    data class Path(val result: RmnPathResult) : SlotEvent()

    data class Trace(val result: RmnTraceResult) : SlotEvent()

    data class Dropped(val dropped: RmnDropped) : SlotEvent()
}
