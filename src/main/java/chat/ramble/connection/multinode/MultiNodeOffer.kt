/*
 * Pairs a candidate device with its state; slot and node id default to null, and data-class
 * equality compares all four fields.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.MultiNodeDevice
import chat.ramble.protocol.multinode.RmnSlot

/**
 * A candidate device for multi-node mode, with its [State]
 * and, where known, its slot and node id.
 */
data class MultiNodeOffer(
    val device: MultiNodeDevice,
    val state: State,

    val slot: RmnSlot? = null,

    val nodeId: String? = null,
) {
    /**
     * With only three values, a when over State can be exhaustive.
     */
    enum class State {
        ON_NETWORK,

        UNBOUND_MATCH,

        FREE_SLOT,
    }
}
