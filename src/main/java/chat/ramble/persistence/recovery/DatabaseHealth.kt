/*
 * Records whether the database opened, or how it failed through a DatabaseOpenFailure.
 */
package chat.ramble.persistence.recovery

/**
 * Whether the database could be opened.
 */
sealed class DatabaseHealth {
  data object Healthy : DatabaseHealth()

  /** The database failed to open. */
  data class Failed(val failure: DatabaseOpenFailure) : DatabaseHealth()
}
