/*
 * Shows the packets a network's nodes heard, newest first, as a dialog of plain rows: time, node,
 * size and what the packet was, with its raw hex below. Export copies the whole feed as text to
 * the clipboard. A PacketFeedViewModel is injected for the network and cleared when the dialog
 * leaves composition.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.viewmodel.PacketFeedViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

@Composable
fun PacketFeedDialog(networkId: String, onDismiss: () -> Unit) {
    val model = koinInject<PacketFeedViewModel> { parametersOf(networkId) }
    DisposableEffect(model) { onDispose { model.onCleared() } }
    val rows by model.rows.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Packet feed") },
        text = {
            if (rows.isEmpty()) {
                Text("No packets heard yet.")
            } else {
                LazyColumn(modifier = Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(rows, key = { it.id }) { row ->
                        Column {
                            Text(
                                "${row.time} [${row.nodeLabel}] ${row.sizeBytes}B ${row.summary ?: "(not decoded)"}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            row.rawHex?.let { Text(it, fontFamily = FontFamily.Monospace, fontSize = 10.sp, maxLines = 2) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { clipboard.setText(AnnotatedString(model.exportAsText())) }) { Text("Export as text") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
