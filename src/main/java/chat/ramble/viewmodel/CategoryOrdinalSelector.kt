/*
 * Maps a row to its category's enum ordinal, so categories sort in declaration order.
 */
package chat.ramble.viewmodel

/** Selector for compareBy: the row's category ordinal. */
internal object CategoryOrdinalSelector : (ChannelListItem) -> Comparable<*> {
    override fun invoke(item: ChannelListItem): Comparable<*> = item.category.ordinal
}
