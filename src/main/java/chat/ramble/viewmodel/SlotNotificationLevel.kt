package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelNotificationLevel

/**
 * Notification level of the slot's conversation, defaulting to ALL.
 */
internal fun slotNotificationLevel(slot: ChatViewModel.ChannelSlot?): ChannelNotificationLevel =
    slot?.conversation?.notificationLevel ?: ChannelNotificationLevel.ALL
