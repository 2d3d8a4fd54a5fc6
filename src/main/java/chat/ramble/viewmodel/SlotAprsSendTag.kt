package chat.ramble.viewmodel

/**
 * APRS send tag for the slot's channel, or null when there is no slot.
 */
internal fun slotAprsSendTag(slot: ChatViewModel.ChannelSlot?): String? =
    slot?.let { aprsSendTag(it.channel.protocol, it.assignment?.slotIndex) }
