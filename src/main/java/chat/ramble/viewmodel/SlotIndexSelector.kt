/*
 * Maps a channel row to its slot index for ChannelOrder.sort.
 */
package chat.ramble.viewmodel

/** Selector for ChannelOrder.sort: the row's slot index. */
internal object SlotIndexSelector : (ChannelListItem) -> Int? {
    override fun invoke(item: ChannelListItem): Int? = item.slotIndex
}
