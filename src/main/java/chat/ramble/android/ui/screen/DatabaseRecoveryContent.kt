/*
 * Renders the recovery screen for a database that could not be opened, built from a
 * DatabaseOpenFailure, an optional text report and diagnostics that may still be loading. The
 * caller owns every MutableState passed in. This code reads those states, and sets only the two
 * confirm flags to true; dialogs, export and reset are carried out by whoever watches those flags.
 * A null report disables copy and share and hides the report section. A null diagnostics value
 * shows a "reading…" line until the holder is filled, and reading it during composition redraws
 * the screen once it is filled.
 */
package chat.ramble.android.ui.screen

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import chat.ramble.persistence.recovery.DatabaseDiagnostics
import chat.ramble.persistence.recovery.DatabaseOpenFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DatabaseRecoveryContent(
    padding: PaddingValues,
    context: Context,
    report: String?,
    failure: DatabaseOpenFailure,
    diagnosticsState: MutableState<DatabaseDiagnostics?>,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    exporting: MutableState<Boolean>,
    showExportConfirm: MutableState<Boolean>,
    resetDone: MutableState<Boolean>,
    showResetConfirm: MutableState<Boolean>,
) {
    // The given padding is applied before verticalScroll, so it stays fixed around the scrolling
    // viewport. The 20/24 dp padding after it belongs to the scrolled content.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
            Text(
                text = "Ramble can't open its database",
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // With expectedVersion 7 and an on-disk databaseVersion of 5, this reads "…needs database
        // version 7, and the database on this device is version 5. Updating it failed…". The
        // middle clause is left out while diagnostics are null or report no version.
        Text(
            text =
                buildString {
                    append("This build of Ramble needs database version ")
                    append(failure.expectedVersion)
                    diagnosticsState.value?.databaseVersion?.let { version ->
                        append(", and the database on this device is version ")
                        append(version)
                    }
                    append(
                        ". Updating it failed, so Ramble can't read your messages, contacts or nodes right now. " +
                            "Nothing on the device was changed or lost.",
                    )
                },
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text =
                "Send the report below to the developer. It has version numbers, the error and the " +
                    "table layout, and no message content, positions or keys. A fixed build will pick up " +
                    "where this one stopped.",
            style = MaterialTheme.typography.bodyMedium,
        )

        // Summary card from diagnostics
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Reading diagnosticsState.value here means the card is redrawn once the caller
                // stores diagnostics.
                Text(text = cardSummary(failure, diagnosticsState.value))
            }
        }

        // Actions
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The `?: ""` only satisfies the non-null AnnotatedString argument, since the button
            // is disabled whenever report is null. showSnackbar suspends, so it is launched in the
            // supplied scope rather than run in the click handler.
            Button(
                onClick = {
                    clipboard.setText(AnnotatedString(report ?: ""))
                    scope.launch { snackbar.showSnackbar("Report copied") }
                },
                enabled = report != null,
            ) { Text("Copy report") }
            // Sends the report as plain text through the system chooser, with a fixed subject
            // line. Like copy, it is enabled only when a report exists.
            OutlinedButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Ramble database report")
                    intent.putExtra(Intent.EXTRA_TEXT, report)
                    context.startActivity(Intent.createChooser(intent, "Share report"))
                },
                enabled = report != null,
            ) { Text("Share report") }
        }
        // Available whatever the diagnostics or report state, so the user can always retry opening
        // the database.
        OutlinedButton(
            onClick = { relaunch(context) },
        ) { Text("Try relaunching") }

        HorizontalDivider()

        // Local recovery
        Text("Advanced", style = MaterialTheme.typography.titleMedium)
        Text(
            text =
                "If the report isn't enough, a redacted copy of the database can help the developer " +
                    "reproduce the failure. It is only made when you ask, and you'll see what it does " +
                    "and doesn't contain first.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only raises the confirm flag; the export itself is left to the caller. While exporting
        // is true the button is disabled and its label changes, so a second export can't be
        // requested during one in progress.
        OutlinedButton(
            onClick = { showExportConfirm.value = true },
            enabled = !exporting.value,
        ) {
            Text(if (exporting.value) "Preparing…" else "Export a database copy to share…")
        }
        Text(
            text =
                "Resetting deletes the database so Ramble starts fresh. " +
                    "Messages, contacts, node pairings and saved identities — " +
                    "including their private keys — will be gone.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Once resetDone is true, the reset button is replaced by a close button that calls
        // relaunch. The reset itself is only ever requested through showResetConfirm, never run
        // directly from here.
        if (resetDone.value) {
            Text(
                "Database deleted. Restart Ramble to continue.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(
                onClick = { relaunch(context) },
            ) { Text("Close Ramble") }
        } else {
            // The error colours mark this as the destructive action, apart from the outlined
            // export button above.
            Button(
                onClick = { showResetConfirm.value = true },
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
            ) { Text("Reset local database…") }
        }

        // Report
        if (report != null) {
            HorizontalDivider()
            Text("Report", style = MaterialTheme.typography.titleMedium)
            // SelectionContainer lets the user select and copy part of the monospace report by
            // hand, as well as copying it whole with the button.
            SelectionContainer {
                Text(
                    text = report,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

/**
 * Builds the card text one line per fact. The last line is added with append rather than
 * appendLine, so there is no trailing newline in either branch. Example with diagnostics: "App
 * database version: 7", "Database file: version=5, sqlite=3.45.1", "sqlite_master:
 * readable", "user tables: 12".
 */
private fun cardSummary(
    failure: DatabaseOpenFailure,
    diagnostics: DatabaseDiagnostics?,
): String =
    buildString {
        appendLine("App database version: ${failure.expectedVersion}")
        val d = diagnostics
        if (d == null) {
            // While diagnostics are null, this single line ends the text in place of the three
            // file lines.
            append("Database file: reading…")
        } else {
            // A null databaseVersion or sqliteVersion prints as "?", for example "version=?,
            // sqlite=3.45.1", so the line keeps the same shape. The schema counts as readable when
            // its inspection raised no error.
            appendLine("Database file: version=${d.databaseVersion ?: "?"}, sqlite=${d.sqliteVersion ?: "?"}")
            appendLine("sqlite_master: ${if (d.inspectionError == null) "readable" else "unreadable"}")
            append("user tables: ${d.objects.count { it.type == "table" }}")
        }
    }
