/*
 * Maps a row to its lowercased name, so name comparison ignores letter case.
 */
package chat.ramble.viewmodel

/** Selector for compareBy: the row's lowercased name. */
internal object NameLowercaseSelector : (ChannelListItem) -> Comparable<*> {
    override fun invoke(item: ChannelListItem): Comparable<*> = item.channel.name.lowercase()
}
