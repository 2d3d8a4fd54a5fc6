/*
 * Shows a repair prompt whenever the view model exposes one, and renders nothing while its prompt
 * is null. Both buttons and an outside dismiss report back to the view model with the prompt's
 * node id. Opening settings first dismisses the prompt and then launches the system screen.
 */
package chat.ramble.android.ui.component

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.viewmodel.PairingRepairPrompt
import chat.ramble.viewmodel.PairingRepairViewModel
import org.koin.compose.koinInject

/**
 * Dialog shown while a device's Bluetooth pairing no longer matches the one saved on this
 * phone. Offers to open Bluetooth settings so the stale pairing can be forgotten, or to retry.
 */
@Composable
fun PairingRepairDialog() {
    // The view model comes from Koin rather than being passed in, so callers can place the dialog
    // anywhere without arguments.
    val vm: PairingRepairViewModel = koinInject()
    // Collection follows the lifecycle, so prompt changes stop arriving while the screen is in the
    // background.
    val stuck by vm.prompt.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // An early return leaves no dialog in the composition when there is no prompt. It also gives
    // the button lambdas a non-null snapshot to capture.
    val s = stuck ?: return

    // Tapping outside the dialog or pressing back counts as a dismissal, the same as the confirm
    // path without opening settings.
    AlertDialog(
        onDismissRequest = { vm.dismiss(s.nodeId) },
        confirmButton = {
            TextButton(onClick = {
                vm.dismiss(s.nodeId)
                ctx.startActivity(
                    Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }) { Text("Open Bluetooth") }
        },
        dismissButton = {
            TextButton(onClick = { vm.retry(s.nodeId) }) { Text("Try again") }
        },
        title = { Text("Couldn't reconnect") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "${s.nodeLabel} reset its Bluetooth pairing, so this phone's saved " +
                        "pairing no longer matches it. Every connection attempt will fail " +
                        "until the old pairing is removed.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Open Bluetooth settings, find “${s.deviceName}” in the paired devices, " +
                        "and forget it — then come back and reconnect.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
    )
}
