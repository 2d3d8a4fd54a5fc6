/*
 * Shows a small label at 60% opacity with the time since the contact's status message changed. The
 * time is measured against the nowMs the caller passes in. Nothing is drawn when that update time
 * is null.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import chat.ramble.domain.model.Contact
import chat.ramble.util.relativeTime

/** Shows how long ago the contact's status message was updated, if known. */
internal class StatusMessageTimestamp(
    private val contact: Contact,
    private val nowMs: Long
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Copied into a local so the null check below smart-casts it to Long.
        val statusMessageUpdatedMs = contact.statusMessageUpdatedMs
        if (statusMessageUpdatedMs != null)
        {
            val relative = relativeTime(statusMessageUpdatedMs, nowMs)
            Text(
                text = relative,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
