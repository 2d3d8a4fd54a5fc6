package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol

/**
 * True when the slot holds an APRS channel assigned to slot index 1 or 2.
 */
internal fun isAprsSlotChannel(slot: ChatViewModel.ChannelSlot?): Boolean =
    slot?.channel?.protocol == NodeProtocol.APRS &&
        slot?.assignment?.slotIndex in setOf(1, 2)
