/*
 * Orders AfterVersion migration callbacks ascending by their afterVersion number; equal numbers
 * compare as equal.
 */
package chat.ramble.db.shared

import app.cash.sqldelight.db.AfterVersion

import kotlin.comparisons.compareValues

internal class AfterVersionComparator : Comparator<AfterVersion> {
  override fun compare(first: AfterVersion, second: AfterVersion): Int {
    return compareValues(first.afterVersion, second.afterVersion)
  }
}
