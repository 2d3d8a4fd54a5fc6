/*
 * Finds the channel slot at index 0 and asks PositionPrecisionLimits for its maximum bits, given
 * that channel's key and the mode.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshtastic.PositionPrecisionLimits

/**
 * Only the first slot with index 0 counts; with no such slot the result is 15.
 */
internal fun primaryChannelMaxPrecisionBits(
    channelSlots: List<NodeSettingsViewModel.ChannelSlot>,
    mode: String,
): Int = channelSlots.firstOrNull { it.assignment.slotIndex == 0 }
    ?.let { PositionPrecisionLimits.maxBitsFor(it.channel.psk, mode) }
    ?: 15
