/*
 * Comparison goes through the private helper below, which converts each value to Int first.
 */
package chat.ramble.android.ui.component

/** Orders numbers by their distance from [m]. */
class DistanceComparator<T>(val m: Int) : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(dist(a, m), dist(b, m))
}

/**
 * Values that are not a Number throw ClassCastException. A value of 2.9 truncates to 2, so with m
 * = 3 it ties with 4.
 */
private fun <T> dist(it: T, m: Int): Int = kotlin.math.abs((it as Number).toInt() - m)
