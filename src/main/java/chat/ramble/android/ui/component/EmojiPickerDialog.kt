/*
 * Shows an emoji picker inside an alert dialog, hosting the androidx EmojiPickerView through
 * AndroidView at full width and 360dp tall. Each pick is forwarded to onPick as the emoji string.
 * The dialog closes only through the Close button or its dismiss request, and both go to
 * onDismiss.
 */
package chat.ramble.android.ui.component

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView

@Composable
fun EmojiPickerDialog(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Pick emoji") },
        text = {
            val factory = remember(onPick) {
                { ctx: Context ->
                    EmojiPickerView(ctx).apply {
                        // Picking does not close the dialog, so several picks in a row each reach
                        // onPick.
                        setOnEmojiPickedListener { item -> onPick(item.emoji) }
                    }
                }
            }
            AndroidView(
                factory = factory,
                modifier = Modifier.fillMaxWidth().height(360.dp),
            )
        },
    )
}
