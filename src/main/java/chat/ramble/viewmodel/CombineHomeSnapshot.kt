/*
 * Builds the home snapshot for one network from its current inputs. ChannelOrder.sort first orders
 * the rows by the decoded display order modes, using the conversation-id and slot-index selectors.
 * Carried rows then keep that order at the top. The rest are re-sorted by category ordinal, then
 * lowercased name; for example, non-carried C(category 0, "Zed") lands before B(category 1,
 * "beta"). Nearby nodes are narrowed to those whose protocol matches the network's.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelOrder
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node

/**
 * Combine transform for [NetworkHomeViewModel]: builds a [NetworkHomeViewModel.HomeSnapshot] from
 * the network, its channel rows, the node state, the banner state and the decoded display order.
 */
@Suppress("LongParameterList")
internal suspend fun combineHomeSnapshot(
    id: String,
    network: Network?,
    persistedRows: List<ChannelListItem>,
    nodeState: NetworkHomeViewModel.NodeState,
    bannerState: NetworkHomeViewModel.BannerState,
    displayOrderModes: List<String>,
): NetworkHomeViewModel.HomeSnapshot {
    // Apply the persisted display order to the rows.
    val based = ChannelOrder.sort(
        persistedRows,
        displayOrderModes,
        ChannelCategorySelector,
        ConversationIdSelector,
        SlotIndexSelector,
    )
    // Carried conversations first, in their ordered sequence; the rest by category, then name.
    val sortedRows = based.filter { it.isCarried } +
        based.filterNot { it.isCarried }.sortedWith(
            compareBy(CategoryOrdinalSelector, NameLowercaseSelector),
        )
    // Only other nodes with the network's protocol are listed.
    val visibleNearby = nodeState.otherNodes.filter { it.protocol == network?.protocol }
    // The node state is copied with only otherNodes replaced. When network is null, only nodes
    // whose protocol is also null survive the filter, since null == null.
    return NetworkHomeViewModel.HomeSnapshot(
        id,
        network,
        sortedRows,
        nodeState.copy(otherNodes = visibleNearby),
        bannerState,
    )
}
