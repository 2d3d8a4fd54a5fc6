/*
 * The last step of adding an APRS station: shows the station the picked SSID makes under the
 * licensed callsign (for example "N0CALL-7") and creates it on confirm. The built name goes to
 * onBuild; dismissing goes back to the SSID picker.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.viewmodel.SettingsViewModel
import org.koin.compose.koinInject

@Composable
internal fun AprsCallerSheet(
    selectedSsid: String,
    onDismiss: () -> Unit,
    onBuild: (builtName: String) -> Unit,
) {
    val settings: SettingsViewModel = koinInject()
    val callsign by settings.callsign.collectAsStateWithLifecycle()
    val builtName = "${callsign.ifBlank { "N0CALL" }}-$selectedSsid"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add $builtName") },
        text = { Text("A new station identity sends as $builtName. Its symbol and beacon are set next.") },
        confirmButton = { TextButton(onClick = { onBuild(builtName) }) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Back") } },
    )
}
