/*
 * Values must be Map.Entry instances with Long keys, otherwise a cast throws; equal keys compare
 * as zero.
 */
package chat.ramble.viewmodel

// Orders map entries by their Long key, ascending
@Suppress("UNCHECKED_CAST")
class MapEntryKeyComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ) = compareValues(
        (a as Map.Entry<*, *>).key as Long,
        (b as Map.Entry<*, *>).key as Long,
    )
}
