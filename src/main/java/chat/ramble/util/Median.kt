/*
 * Returns the median by sorting a copy.
 */
package chat.ramble.util

/** Median of [values], or `null` when empty. */
fun median(values: List<Float>): Float? {
    if (values.isEmpty()) return null
    val sorted = values.sorted()
    val mid = sorted.size / 2
    // With an even size, [1, 3, 5, 9] averages 3 and 5 to give 4.
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2f
}
