/*
 * Builds the screen shown after the database fails to open. Diagnostics for the failure are built
 * once off the main thread and turned into report text, and two confirmation dialogs guard the
 * export and reset actions. Export asks the system document picker for a destination and passes
 * the chosen URI to exportRedactedCopy on the screen's coroutine scope, while reset runs
 * resetDatabaseAndReport on that same scope. The remembered state holders for dialogs, export
 * progress and reset completion are passed to DatabaseRecoveryContent. A labelled detail row and a relaunch helper
 * round out the file.
 */
package chat.ramble.android.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import chat.ramble.persistence.recovery.AndroidDatabaseRecovery
import chat.ramble.persistence.recovery.DatabaseDiagnostics
import chat.ramble.persistence.recovery.DatabaseOpenFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown when the database fails to open. Displays the collected diagnostics and lets the user
 * export a redacted copy of the database or reset it.
 */
@Composable
fun DatabaseRecoveryScreen(failure: DatabaseOpenFailure) {
  val context = LocalContext.current
  // remember keeps a single AndroidDatabaseRecovery across recompositions rather than building a
  // new one on each pass.
  val recovery = remember { AndroidDatabaseRecovery(context) }
  val scope = rememberCoroutineScope()
  val clipboard = LocalClipboardManager.current
  val snackbars = remember { SnackbarHostState() }

  val diagnostics = remember { mutableStateOf<DatabaseDiagnostics?>(null) }
  // Keyed on failure, so diagnostics are rebuilt only when a different failure is passed in, and
  // the work runs on the IO dispatcher.
  LaunchedEffect(failure) {
    diagnostics.value = withContext(Dispatchers.IO) { recovery.diagnostics(failure) }
  }
  // Stays null until the effect above stores diagnostics, so the content must handle a missing
  // report.
  val report = diagnostics.value?.toReportText()

  val confirmingExport = remember { mutableStateOf(false) }
  val confirmingReset = remember { mutableStateOf(false) }
  val exporting = remember { mutableStateOf(false) }
  val resetDone = remember { mutableStateOf(false) }

  // The picker gets the SQLite MIME type, and its callback gets a null URI when the user cancels,
  // in which case nothing happens.
  val createDocument =
    rememberLauncherForActivityResult(
      ActivityResultContracts.CreateDocument("application/vnd.sqlite3"),
    ) { uri: Uri? ->
      if (uri == null) return@rememberLauncherForActivityResult
      // Set before the coroutine starts, so the in-progress state shows right away, and
      // exportRedactedCopy gets the same holder.
      exporting.value = true
      scope.launch { exportRedactedCopy(snackbars, context, uri, recovery, exporting) }
    }

  Scaffold(snackbarHost = { SnackbarHost(snackbars) }) { padding ->
    DatabaseRecoveryContent(
      padding = padding,
      context = context,
      report = report,
      failure = failure,
      diagnosticsState = diagnostics,
      clipboard = clipboard,
      scope = scope,
      snackbar = snackbars,
      exporting = exporting,
      showExportConfirm = confirmingExport,
      resetDone = resetDone,
      showResetConfirm = confirmingReset,
    )
  }

  // Confirming closes the dialog before launching the picker with a suggested file name.
  if (confirmingExport.value) {
    AlertDialog(
      onDismissRequest = { confirmingExport.value = false },
      title = { ExportDialogTitle() },
      text = { ExportDialogText() },
      confirmButton = {
        TextButton(
          onClick = {
            confirmingExport.value = false
            createDocument.launch("ramble-redacted.db")
          },
        ) { ExportConfirmLabel() }
      },
      dismissButton = {
        TextButton(onClick = { confirmingExport.value = false }) { ExportCancelLabel() }
      },
    )
  }

  // Confirming closes the dialog first, then starts resetDatabaseAndReport with the resetDone
  // holder.
  if (confirmingReset.value) {
    AlertDialog(
      onDismissRequest = { confirmingReset.value = false },
      title = { ResetDialogTitle() },
      text = { ResetDialogText() },
      confirmButton = {
        TextButton(
          onClick = {
            confirmingReset.value = false
            scope.launch { resetDatabaseAndReport(snackbars, recovery, resetDone) }
          },
        ) { ResetConfirmLabel() }
      },
      dismissButton = {
        TextButton(onClick = { confirmingReset.value = false }) { ResetCancelLabel() }
      },
    )
  }
}

@Composable
private fun DetailLine(label: String, value: String) {
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The fixed 80dp label width lines up the values across stacked detail rows.
    Text(
      text = label,
      style = MaterialTheme.typography.labelLarge,
      modifier = Modifier.width(80.dp),
    )
    Text(text = value, style = MaterialTheme.typography.bodyMedium)
  }
}

/** Restarts the app from its launch activity in a fresh task and ends the current process. */
internal fun relaunch(context: Context) {
  val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
  if (launch != null) {
    // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK drops the existing
    // activities from that task.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(launch)
  }
  // Runs even when no launch intent exists, so the process always ends here.
  Runtime.getRuntime().exit(0)
}
