/*
 * The texts of the database recovery screen's two confirmation dialogs: exporting a redacted
 * copy and resetting the database.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each function here emits one fixed Text and takes no parameters, so its wording can change here
 * without touching any caller.
 */
@Composable
internal fun ExportDialogTitle() = Text("Export a redacted copy?")

@Composable
internal fun ExportDialogText() = Text(
    "The copy keeps the database's structure and numbers but blanks message text, names and keys, " +
        "so it can be shared to diagnose the failure.",
)

@Composable
internal fun ExportConfirmLabel() = Text("Choose file")

@Composable
internal fun ExportCancelLabel() = Text("Cancel")

@Composable
internal fun ResetDialogTitle() = Text("Reset the database?")

/**
 * The warning lists what is deleted and points to the export dialog's copy as the step to take
 * first.
 */
@Composable
internal fun ResetDialogText() = Text(
    "Every message, contact, network and node stored on this phone is deleted. Export a copy first if you may need it.",
)

/**
 * Only this label uses the theme's error colour, which marks the destructive choice; both cancel
 * labels keep the default text colour.
 */
@Composable
internal fun ResetConfirmLabel() = Text("Reset", color = MaterialTheme.colorScheme.error)

@Composable
internal fun ResetCancelLabel() = Text("Cancel")
