/*
 * Sorts RmnChannel values in ascending index order wherever a Comparator is accepted.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnChannel

import java.util.Comparator

/** Orders channels by index. */
class ChannelIndexComparator : Comparator<RmnChannel> {
    override fun compare(a: RmnChannel, b: RmnChannel): Int = a.index.compareTo(b.index)
}
