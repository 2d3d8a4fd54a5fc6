/*
 * Adapts packet tallies to Kotlin's lazy Grouping so callers can count or fold them per contact,
 * local day and category.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.PacketCategory
import chat.ramble.domain.model.PacketTally
import chat.ramble.util.startOfLocalDayMs
import kotlin.collections.Grouping

/** Contact id, start of the local day in ms, and category. */
internal typealias PacketTallyKey = Triple<String, Long, PacketCategory>

internal class PacketTallyGrouping(
    private val source: Iterable<PacketTally>,
) : Grouping<PacketTally, PacketTallyKey> {
    /**
     * Each Grouping operation asks for a fresh iterator, so source must be re-iterable.
     */
    override fun sourceIterator(): Iterator<PacketTally> = source.iterator()

    // Key is contact, start of the local day and category.
    override fun keyOf(element: PacketTally): PacketTallyKey = Triple(
        first = element.contactId,
        second = startOfLocalDayMs(element.timestampMs),
        third = element.category,
    )
}
