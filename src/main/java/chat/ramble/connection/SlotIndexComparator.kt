/*
 * Sorts nodes by ascending slotIndex using compareValues, which puts null first.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node

internal class SlotIndexComparator : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int = compareValues(a.slotIndex, b.slotIndex)
}
