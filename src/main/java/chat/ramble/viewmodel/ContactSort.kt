/*
 * Orders a contact list for the contacts tabs: by name, by when it was last heard, by distance from
 * our own position or by hop count. Contacts without the value sorted on come last, by name.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.util.PositionPlausibility

/** This list sorted by [order], reading presence, hops and our position from [ctx]. */
internal fun List<Contact>.sortContacts(order: ContactSortOrder, ctx: ContactSortContext): List<Contact> {
    val byName = compareBy<Contact> { it.displayName.lowercase() }
    return when (order) {
        ContactSortOrder.NAME -> sortedWith(byName)
        ContactSortOrder.LAST_HEARD -> sortedWith(
            compareByDescending<Contact> { maxOf(it.lastSeenMs, ctx.presence[it.id]?.lastSeenMs ?: 0L) }.then(byName),
        )
        ContactSortOrder.DISTANCE -> {
            val self = ctx.self
            sortedWith(
                compareBy<Contact, Double?>(nullsLast()) { c ->
                    val p = c.position
                    if (self == null || p == null) null
                    else PositionPlausibility.haversineMeters(self.latitude, self.longitude, p.latitude, p.longitude)
                }.then(byName),
            )
        }
        ContactSortOrder.HOPS -> sortedWith(
            compareBy<Contact, Int?>(nullsLast()) { ctx.pathHops[it.id] ?: ctx.presence[it.id]?.hops }.then(byName),
        )
    }
}
