/*
 * Maps each channel slot emission to its notification level, which is ALL when the slot or its
 * conversation is missing.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelNotificationLevel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<ChatViewModel.ChannelSlot?>.mapNotificationLevel(): Flow<ChannelNotificationLevel> =
    map { slotNotificationLevel(it) }
