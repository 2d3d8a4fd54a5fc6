/*
 * Orders StackedMarker values by ascending rolePriority of each marker's contact role.
 */
package chat.ramble.android.ui.component

class StackedMarkerRoleComparator : Comparator<StackedMarker> {
    override fun compare(
        o1: StackedMarker,
        o2: StackedMarker
    ): Int = compareValues(rolePriority(o1.contact.role), rolePriority(o2.contact.role))
}
