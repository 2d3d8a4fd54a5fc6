/*
 * Orders RmnChannel values by their index field, ascending, so sorted channel lists follow index
 * order.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnChannel

import kotlin.comparisons.compareValues

internal object ChannelIndexComparator : Comparator<RmnChannel> {
    override fun compare(a: RmnChannel, b: RmnChannel): Int = compareValues(a.index, b.index)
}
