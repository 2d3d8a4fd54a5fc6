/*
 * Stores and applies the user's manual channel order: ids are encoded to and decoded from a string
 * via ManualOrder, kept stable across renames by replace, and used by sort together with each
 * item's category and slot.
 */
package chat.ramble.domain.model

/**
 * Pure planning core for the user's manual connection order.
 * A thin wrapper over [ManualOrder] — the encoding is the same opaque
 * comma-separated string — kept as its own type because the ordering
 * *policy* differs: channels have category precedence, not a single flat
 * key. [sort] composes [ManualOrder.rank] underneath, applied within each
 * category.
 */
object ChannelOrder {

    fun encode(conversationIds: List<String>): String = ManualOrder.encode(conversationIds)

    fun decode(stored: String?): List<String> = ManualOrder.decode(stored)

    /**
     * Rekeys a renamed item: the old key is replaced in place, no reset.
     * Returns [order] unchanged when [oldId] is absent or equals [newId];
     * drops [oldId] outright if [newId] is already present (duplicate guard).
     */
    fun replace(order: List<String>, oldId: String, newId: String): List<String> =
        when {
            // Example: [a, b, c] with b renamed to d gives [a, d, c]; if d is already listed, b is
            // just removed so no id appears twice.
            oldId == newId || oldId !in order -> order
            newId in order -> order.filterNot { it == oldId }
            else -> order.map { if (it == oldId) newId else it }
        }

    /**
     * Orders [items] by category precedence first, then by [order]'s
     * position within each category (unranked ids last), and then by
     * [slotOf] (missing slot counts as 0).
     */
    fun <T> sort(
        items: List<T>,
        order: List<String>,
        categoryOf: (T) -> ChannelCategory,
        idOf: (T) -> String,
        slotOf: (T) -> Int?,
    ): List<T> {
        val rankById = ManualOrder.rank(order)
        // sortedWith is stable, so items with equal keys keep their input order; ids absent from
        // order rank at Int.MAX_VALUE, after every listed id of the same category.
        return items.sortedWith(
            compareBy(
                { categoryOf(it).ordinal },
                { rankById[idOf(it)] ?: Int.MAX_VALUE },
                { slotOf(it) ?: 0 },
            ),
        )
    }
}
