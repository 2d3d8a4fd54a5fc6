/*
 * Describes a multi-node device as an immutable value and derives its free slot count from the
 * capability slot limit and the listed slots.
 */
package chat.ramble.domain.model

import chat.ramble.protocol.multinode.RmnCapabilities
import chat.ramble.protocol.multinode.RmnSlot

/**
 * One multi-node device reachable over [link], with its reported capabilities and
 * radio [slots]. [freeSlots] is the number of slots still available, never negative.
 */
data class MultiNodeDevice(
    val deviceId: String,
    val name: String,
    val link: MultiNodeLink,
    val hwModel: String = "",
    val fwVersion: String = "",
    /** Null while the capabilities are unknown. */
    val capabilities: RmnCapabilities? = null,
    val slots: List<RmnSlot> = emptyList(),
    /** Epoch ms of the last connection; 0 = never. */
    val lastConnectedMs: Long = 0,
) {
    /**
     * Example: maxSlots 4 with 5 slots listed yields 0, and unknown capabilities always yield 0.
     */
    val freeSlots: Int get() = ((capabilities?.maxSlots ?: 0) - slots.size).coerceAtLeast(0)
}
