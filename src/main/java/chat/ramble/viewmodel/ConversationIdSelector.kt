/*
 * Maps a channel row to its conversation id for ChannelOrder.sort.
 */
package chat.ramble.viewmodel

/** Selector for ChannelOrder.sort: the row's conversation id. */
internal object ConversationIdSelector : (ChannelListItem) -> String {
    override fun invoke(item: ChannelListItem): String = item.conversationId
}
