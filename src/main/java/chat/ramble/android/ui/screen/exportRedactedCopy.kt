/*
 * Exports a redacted database copy: writeRedactedCopyResult does the stream work on the IO
 * dispatcher, then the caller's context clears the exporting flag and shows one snackbar.
 */
package chat.ramble.android.ui.screen

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import chat.ramble.persistence.recovery.AndroidDatabaseRecovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Write the redacted copy to [uri] on IO, clear [exporting] and surface a terminal snackbar.
 */
internal suspend fun exportRedactedCopy(
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    recovery: AndroidDatabaseRecovery,
    exporting: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { writeRedactedCopyResult(context, uri, recovery) }
    // Cleared before the snackbar because showSnackbar suspends until the message is dismissed,
    // which would otherwise keep the export flag set.
    exporting.value = false
    val message = result.fold(
        onSuccess = { "Redacted copy saved." },
        onFailure = { "Export failed: ${it.message ?: it::class.simpleName}" },
    )
    snackbar.showSnackbar(message)
}
