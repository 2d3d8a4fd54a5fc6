/*
 * The inside of the message trace map dialog: a header with the close button and how many of the
 * path's nodes could be placed, then the map of the legs, or a note while the trace loads or when
 * no node of it has a position. Tapping an ambiguous MeshCore hop explains which repeaters it
 * could be.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.relay.MeshCoreHopResolution
import chat.ramble.domain.relay.MessageTraceMap

/**
 * Reads two states owned by the caller and never writes them. The spinner shows until loadedState
 * turns true, and traceMapState supplies the placed and total node counts. The only state kept
 * here is the tapped ambiguous hop.
 */
@Composable
internal fun MessageTraceMapContent(
    paths: List<TraceroutePath>,
    onDismiss: () -> Unit,
    loadedState: MutableState<Boolean>,
    traceMapState: MutableState<MessageTraceMap?>,
) {
    // Reading the state's value here means the content recomposes whenever the caller publishes a
    // new trace map.
    val trace = traceMapState.value
    // Kept in remember so it survives recomposition. A marker tap sets it, and closing the dialog
    // clears it.
    var ambiguous by remember { mutableStateOf<MeshCoreHopResolution?>(null) }
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes all the width left over, which keeps the close button
            // pinned to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Message path", style = MaterialTheme.typography.titleMedium)
                // The count line appears only once a trace exists. For example, a five-node path
                // with three positioned nodes reads "3 of 5 nodes placed on the map".
                trace?.let {
                    Text(
                        "${it.placedCount} of ${it.nodeCount} nodes placed on the map",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close") }
        }
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // The branches are tried in order, so the spinner wins while loading even if the trace
            // is still null. After that, the note covers a missing trace, no paths, or zero placed
            // nodes. A marker tap stores that point's hop resolution, which may be null; in that
            // case no dialog opens.
            when {
                !loadedState.value -> CircularProgressIndicator()
                trace == null || paths.isEmpty() || trace.placedCount == 0 -> Text(
                    "No node on this message's path has a known position.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(24.dp),
                )
                else -> TraceroutePathMap(
                    paths = paths,
                    modifier = Modifier.fillMaxSize(),
                    onMarkerClick = { point -> ambiguous = point.hopResolution },
                )
            }
        }
    }
    // Composed after the column rather than inside the map box, so the dialog floats over the
    // whole content.
    ambiguous?.let { resolution ->
        AlertDialog(
            onDismissRequest = { ambiguous = null },
            confirmButton = { TextButton(onClick = { ambiguous = null }) { Text("Close") } },
            title = { Text("Ambiguous hop") },
            text = { AmbiguousHopDetails(resolution, null) },
        )
    }
}
