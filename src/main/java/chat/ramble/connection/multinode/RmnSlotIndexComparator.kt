/*
 * Orders slots by their index, smallest first, for use when sorting.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnSlot

/**
 * Sorts slots by ascending [RmnSlot.index].
 */
private class RmnSlotIndexComparator : Comparator<RmnSlot> {
    /**
     * Index 3 versus 5 gives a negative value, and equal indices give zero.
     */
    override fun compare(first: RmnSlot, second: RmnSlot): Int = compareValues(first.index, second.index)

}
