package chat.ramble.persistence.recovery

/**
 * What recovery needs to know about a failed open: what went wrong, and which version was
 * expected.
 */
data class DatabaseOpenFailure(
  /** What broke, as a short label. */
  val errorType: String,

  /** The error's own message. */
  val errorMessage: String,

  /** The database version this build expects. */
  val expectedVersion: Long,
)
