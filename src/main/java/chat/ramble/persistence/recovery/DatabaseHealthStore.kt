/*
 * Keeps one shared health value that starts healthy, and markFailed replaces it with a failure;
 * collectors of state always see the latest value.
 */
package chat.ramble.persistence.recovery

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the recorded [DatabaseHealth] as a [StateFlow]; it starts out healthy.
 */
object DatabaseHealthStore {
  /** File name of the app's database. */
  const val DATABASE_NAME = "ramble.db"

  private val _state = MutableStateFlow<DatabaseHealth>(DatabaseHealth.Healthy)

  val state: StateFlow<DatabaseHealth> = _state.asStateFlow()

  /**
   * Nothing here sets the state back to Healthy, and a later failure overwrites an earlier one.
   */
  fun markFailed(failure: DatabaseOpenFailure) {
    _state.value = DatabaseHealth.Failed(failure)
  }
}
