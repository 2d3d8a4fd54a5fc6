/*
 * Reversed compareValues operands on isStale put true before false; every element must be a
 * ChannelMapNode.
 */
package chat.ramble.android.ui.component

import chat.ramble.domain.model.ChannelMapNode

// Stale nodes sort first.
class ChannelMapStaleComparator<T> : kotlin.Comparator<T> {
    override fun compare(first: T, second: T): kotlin.Int {
      return compareValues((second as ChannelMapNode).isStale, (first as ChannelMapNode).isStale)
    }
}
