/*
 * Builds the cache-while-disconnected option for one slot's node, consulting the node manager and
 * the channel placement rules.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol

/**
 * Cache-while-disconnected state for a slot's node: null when there is no node, when it is an
 * APRS node, or when it is neither cached nor able to carry live channels.
 */
internal suspend fun ChatViewModel.cacheWhileDisconnectedSlot(
    node: Node?,
    cached: Boolean,
    isLive: Boolean,
    slotIndex: Int,
): ChatViewModel.CacheWhileDisconnected? {
    if (node == null || node.protocol == NodeProtocol.APRS) return null
    // A node that is already cached keeps the option even when the node manager reports no
    // live-channel support.
    if (!cached && !nodeManager.supportsLiveChannels(node)) return null
    // The first argument is the negation of isLive, and the second depends on this slot index and
    // the cached flag.
    return ChatViewModel.CacheWhileDisconnected(
        !isLive,
        ChannelPlacement.canSetCached(node, slotIndex, cached),
    )
}
