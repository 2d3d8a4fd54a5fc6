/*
 * Deletes the local database off the main thread, then reports the outcome either through Compose
 * state or through a snackbar.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import chat.ramble.persistence.recovery.AndroidDatabaseRecovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hops onto IO to delete the DB, then marks [resetDone] or reports the failure. */
internal suspend fun resetDatabaseAndReport(
    snackbar: SnackbarHostState,
    recovery: AndroidDatabaseRecovery,
    resetDone: MutableState<Boolean>,
) {
    // The Boolean from deleteDatabase comes back to the caller's context.
    val ok = withContext(Dispatchers.IO) { recovery.deleteDatabase() }
    // A false result leaves resetDone untouched, so only a successful delete flips it.
    if (ok) resetDone.value = true else snackbar.showSnackbar("Could not delete the database.")
}
