/*
 * Orders rail items by a stored list of network ids, with encoding, decoding and moves handed to
 * ManualOrder.
 */
package chat.ramble.domain.model

/**
 * The user's rail order of networkIds, delegating storage and moves to [ManualOrder].
 * Networks not in the stored order keep their original relative order after the ordered ones,
 * and ids in the stored order that no longer exist are ignored.
 */
object RailOrder {
    fun encode(networkIds: List<String>): String = ManualOrder.encode(networkIds)

    fun decode(stored: String?): List<String> = ManualOrder.decode(stored)

    fun <T> apply(networks: List<T>, order: List<String>, idOf: (T) -> String): List<T> {
        // An empty order returns the input list itself, unsorted.
        if (order.isEmpty()) return networks
        val rank = ManualOrder.rank(order)
        // Unranked ids all get Int.MAX_VALUE, and sortedBy is stable, so they keep their input
        // order after the ranked ones. For example, order [b] on [a, b, c] gives [b, a, c].
        return networks.sortedBy { rank[idOf(it)] ?: Int.MAX_VALUE }
    }

    fun applyToItems(items: List<RailNetworkItem>, order: List<String>): List<RailNetworkItem> =
        apply(items, order) { it.networkId }

    fun move(networkIds: List<String>, fromIndex: Int, toIndex: Int): List<String>? =
        ManualOrder.move(networkIds, fromIndex, toIndex)
}
