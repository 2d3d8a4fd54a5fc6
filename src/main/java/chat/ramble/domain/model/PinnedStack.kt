/*
 * Holds one contact's pinned items, newest first. latest reads items.first(), which throws on an
 * empty list.
 */
package chat.ramble.domain.model

data class PinnedStack(
    val contact: Contact,
    val type: PinType,
    val items: List<PinnedItem>,
    val positionHistory: List<PositionSample> = emptyList(),
    val hidden: Boolean = false,
) {
    val latest: PinnedItem
        get() = items.first()
}
