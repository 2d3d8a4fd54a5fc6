/*
 * Returns a channel list item's category, usable as a selector function.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelCategory

object ChannelCategorySelector : Function1<ChannelListItem, ChannelCategory> {
    override fun invoke(it: ChannelListItem): ChannelCategory {
        return it.category
    }

}
