/*
 * Orders pairs by their Long first element only; ties compare equal.
 */
package chat.ramble.viewmodel

internal class PairFirstComparator<T> : Comparator<Pair<Long, T>> {
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>) = a.first.compareTo(b.first)
}
