/*
 * Holds one row with a day start in milliseconds, a category and its count.
 */
package chat.ramble.db

data class SelectForContact(
  val dayStartMs: Long,
  val category: String,
  val count: Long,
)
