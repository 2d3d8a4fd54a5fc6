/*
 * Yields the network id only for POSITION-mode channels, otherwise null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMode

internal suspend fun channelPositionOrNull(networkId: String, mode: ChannelMode): String? =
    networkId.takeIf { mode == ChannelMode.POSITION }
