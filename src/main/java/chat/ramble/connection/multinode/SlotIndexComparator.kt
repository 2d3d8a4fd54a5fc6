/*
 * Sorts slots into ascending index order; slots that share an index compare as equal.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnSlot

/** Ascending by slot index. */
class SlotIndexComparator : Comparator<RmnSlot> {
    override fun compare(a: RmnSlot, b: RmnSlot) = a.index.compareTo(b.index)
}
