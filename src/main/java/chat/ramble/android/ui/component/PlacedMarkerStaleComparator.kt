/*
 * Reversed compareValues operands on node.isStale put true first; elements must be PlacedMarker.
 */
package chat.ramble.android.ui.component

// Markers of stale nodes sort first.
class PlacedMarkerStaleComparator<T> : kotlin.Comparator<T> {
    override fun compare(first: T, second: T): kotlin.Int {
      return compareValues((second as PlacedMarker).node.isStale, (first as PlacedMarker).node.isStale)
    }
}
