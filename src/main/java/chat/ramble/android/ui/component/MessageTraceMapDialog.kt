/*
 * Loads a message's trace map from the view model when the dialog opens, turns each leg into a
 * coloured TraceroutePath, and passes the paths and both state holders to MessageTraceMapContent
 * in a full-screen dialog.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import chat.ramble.domain.model.Message
import chat.ramble.domain.relay.MessageTraceMap
import chat.ramble.viewmodel.ChatViewModel

/**
 * Full-screen dialog showing the trace map of a message. The trace is
 * loaded once per message id; each leg becomes a path coloured by its
 * direction (outbound or return).
 */
@Composable
fun MessageTraceMapDialog(
    vm: ChatViewModel,
    message: Message,
    onDismiss: () -> Unit,
) {
    // Keyed on message.id, so showing another message resets the trace to null and the loaded flag
    // to false.
    val traceMapState = remember(message.id) { mutableStateOf<MessageTraceMap?>(null) }
    val trace = traceMapState.value
    val loadedState = remember(message.id) { mutableStateOf(false) }
    // The loaded flag turns true once the call returns, even if it returns null, which lets the
    // content tell loading apart from having no trace.
    LaunchedEffect(message.id) {
        traceMapState.value = vm.messageTraceMap(message.id)
        loadedState.value = true
    }
    val outboundArgb = SANKEY_OUTBOUND_COLOR.toArgb()
    val inboundArgb = SANKEY_INBOUND_COLOR.toArgb()

    // A null trace gives an empty list, and the paths are rebuilt only when the trace or either
    // colour changes.
    val paths = remember(trace, outboundArgb, inboundArgb) {
        trace?.legs.orEmpty().map { leg ->
            TraceroutePath(
                points = leg.points.map { point ->
                    TracePathPoint(
                        label = point.label,
                        lat = point.latitude,
                        lon = point.longitude,
                        isInterpolated = point.isInterpolated,
                        contact = point.contact,
                        hopResolution = point.hopResolution,
                    )
                },
                snrs = leg.snrs,
                colorArgb = if (leg.isReturn) inboundArgb else outboundArgb,
                dashed = leg.isReturn,
            )
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Fills the whole screen because the dialog drops the platform default width.
        Surface(modifier = Modifier.fillMaxSize()) {
            MessageTraceMapContent(paths, onDismiss, loadedState, traceMapState)
        }
    }
}
