/*
 * Computes an interpolated percentile over a sorted copy, leaving the caller's list untouched.
 */
package chat.ramble.util

/**
 * Returns the [fraction]-th percentile of [values] by linear interpolation between the two
 * surrounding order statistics. [fraction] is clamped to `[0, 1]`.
 *
 * Empty input yields `null`; a single value yields that value for any fraction.
 */
fun percentile(
  values: List<Float>,
  fraction: Float,
): Float? {
  if (values.isEmpty()) return null
  val sorted = values.sorted()
  if (sorted.size == 1) return sorted[0]
  val clamped = fraction.coerceIn(0f, 1f)
  // Example: [1, 2, 3, 4] at 0.5 gives position 1.5, lower 1, upper 2 and weight 0.5, so the
  // result is 2.5.
  val position = clamped * (sorted.size - 1)
  val lower = position.toInt()
  // The cap keeps upper in range at fraction 1, where lower is already the last index and weight
  // is 0.
  val upper = (lower + 1).coerceAtMost(sorted.size - 1)
  val weight = position - lower
  return sorted[lower] + (sorted[upper] - sorted[lower]) * weight
}
