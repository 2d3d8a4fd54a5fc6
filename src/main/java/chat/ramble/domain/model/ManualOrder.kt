/*
 * Reads the stored drag order into an id list and writes it back, ranks ids by position, and moves
 * one entry. decode and encode are the read and write ends, and move and rank work on the decoded
 * list.
 */
package chat.ramble.domain.model

/**
 * Pure helpers for the user's manual drag order, persisted as a single
 * comma-separated string of item ids.
 */
object ManualOrder {

  /** Serialise an ordered id list for storage. */
  fun encode(ids: List<String>): String = ids.joinToString(",")

  /** Parse a stored order string back into an id list (null → empty, blank entries dropped). */
  fun decode(stored: String?): List<String> =
    stored?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()

  /** Map of id → manual rank. */
  fun rank(order: List<String>): Map<String, Int> = order.withIndex().associate { (i, id) -> id to i }

  /**
   * Move the element at [fromIndex] to position [toIndex]. Returns the new list,
   * or null when both indices are equal or either index is out of range.
   */
  fun move(ids: List<String>, fromIndex: Int, toIndex: Int): List<String>? {
    if (fromIndex == toIndex) return null
    if (fromIndex !in ids.indices || toIndex !in ids.indices) return null
    val list = ids.toMutableList()
    // Removal shrinks the list first, so toIndex points into the final list: moving 0 to 2 in [a,
    // b, c] gives [b, c], then [b, c, a].
    list.add(toIndex, list.removeAt(fromIndex))
    return list
  }
}
