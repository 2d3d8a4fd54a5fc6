/*
 * Reads the stored crash log once into Compose state and draws the dialog only while that state
 * holds text. Share, Dismiss and tapping outside all end in one dismiss lambda that clears the
 * record and nulls the state.
 */
package chat.ramble.android.ui.component

import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import chat.ramble.android.CrashRecorder

/**
 * Shows a pending crash log, if there is one, and lets the user share it through the
 * system share sheet. Either choice clears the stored log.
 */
@Composable
fun CrashReportDialog() {
    val context = LocalContext.current
    // Inside remember, pending is read on first composition only, not on each recomposition.
    val pending = remember { mutableStateOf(CrashRecorder.pending(context)) }
    // Once dismiss sets the state to null, the next recomposition returns here and the dialog
    // disappears.
    val report = pending.value ?: return

    val dismiss = remember(context) {
        {
            CrashRecorder.clear(context)
            pending.value = null
        }
    }

    val share = remember(report, context, dismiss) {
        {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Ramble crash log")
                .putExtra(Intent.EXTRA_TEXT, report)
            // The new-task flag lets this start even when the context is not an Activity.
            context.startActivity(
                Intent.createChooser(send, "Share crash log")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            // The log is cleared as soon as the chooser opens, whether or not the user sends it.
            dismiss()
        }
    }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = share) { Text("Share") } },
        dismissButton = { TextButton(onClick = dismiss) { Text("Dismiss") } },
        title = { Text("Ramble crashed") },
        text = { Text("A crash log was saved. Would you like to share it?") },
    )
}
