/*
 * The inside of a Copy button that flips to "Copied" with a check mark after a tap, and the effect
 * body that turns it back after a moment.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** How long "Copied" stays before the button reads "Copy" again. */
private const val COPIED_FEEDBACK_MS = 1500L

@Composable
internal fun CopyButtonContent(copied: MutableState<Boolean>) {
    Icon(
        if (copied.value) Icons.Default.Check else Icons.Default.ContentCopy,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Text(if (copied.value) "Copied" else "Copy", modifier = Modifier.padding(start = 8.dp))
}

/** Turns a set [copied] flag back off after a moment; does nothing while it is off. */
internal suspend fun resetCopied(copied: MutableState<Boolean>) {
    if (!copied.value) return
    delay(COPIED_FEEDBACK_MS)
    copied.value = false
}
