/*
 * Orders map entries by the rolePriority of the role of the contact that primaryMarkerContacts
 * holds under each entry's key.
 */
package chat.ramble.android.ui.component

import chat.ramble.domain.model.Contact

class ContactRoleEntryComparator(
    private val primaryMarkerContacts: Map<String, Contact>
) : Comparator<Map.Entry<String, *>> {
    override fun compare(
        o: Map.Entry<String, *>,
        o2: Map.Entry<String, *>
    ): Int {
        // A key with no contact passes a null role to rolePriority.
        val leftPriority = rolePriority(primaryMarkerContacts[o.key]?.role)
        val rightPriority = rolePriority(primaryMarkerContacts[o2.key]?.role)
        // Lower priority sorts first.
        return compareValues(leftPriority, rightPriority)
    }
}
