/*
 * Merges conversation keys from three sources into deduplicated pin options, labels each one from
 * the lookup maps and sorts them. Because the keys are distinct, the final order depends only on
 * their content.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.ConversationKeys

/**
 * Builds the channel options offered for pinning.
 *
 * Coverage = the active channels, the channels the contact has posted
 * on and the channels already pinned. Each channel is qualified by its
 * network name only when the options span more than one network.
 *
 * Channels already pinned are kept in the list and the
 * [PinChannelOption.pinned] flag marks them.
 */
internal fun buildPinChannelOptions(
    activeChannelIds: List<String>,
    lastChannelPosts: Map<String, Long>,
    pinnedRows: List<ContactPin>,
    channelNamesById: Map<String, String>,
    networkNamesById: Map<String, String>,
): List<PinChannelOption> {
    // One set both feeds the candidate keys and answers the pinned test below.
    val pinnedKeys = pinnedRows.map { it.conversationKey }.toSet()
    // A key found in several sources still yields only one option.
    val candidateKeys = (activeChannelIds + lastChannelPosts.keys + pinnedKeys)
        .filter(ConversationKeys::isConversationKey)
        .distinct()
    // Keys without a network ID don't count, so keys on networks A and B give true and keys all on
    // A give false.
    val multipleNetworks = candidateKeys
        .mapNotNull(ConversationKeys::networkIdOf)
        .distinct()
        .size > 1
    // The sort puts unpinned before pinned because false orders first. Within each group, newer
    // posts come first and entries with no post come last, then ties break by key.
    return candidateKeys.map { key ->
        val channelId = ConversationKeys.channelIdOf(key) ?: key
        // A missing or empty channel name is shown as "Primary".
        val channelName = channelNamesById[channelId].orEmpty().ifEmpty { "Primary" }
        val networkName = if (multipleNetworks) {
            ConversationKeys.networkIdOf(key)?.let(networkNamesById::get)
        } else null
        PinChannelOption(
            conversationKey = key,
            name = channelName,
            networkName = networkName,
            lastHeardMs = lastChannelPosts[key],
            pinned = key in pinnedKeys,
        )
    }.sortedWith(
        // Pin state first, then most recent post, then key.
        compareBy<PinChannelOption> { it.pinned }
            .thenByDescending { it.lastHeardMs }
            .thenBy { it.conversationKey }
    )
}
