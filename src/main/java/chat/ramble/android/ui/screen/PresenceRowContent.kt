/*
 * Renders one contact-network presence as a row: a dimmed status line built from hop count and
 * last-seen time, then an icon button. The class is itself a composable function value, so it can
 * be passed wherever a `@Composable () -> Unit` is expected. Its click handler receives the
 * presence and the shared pending-removal state.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.util.relativeTime

internal class PresenceRowContent(
    private val presence: ContactNetworkPresence,
    private val nowMs: Long,
    private val pendingRemovePresence: MutableState<ContactNetworkPresence?>,
    private val networkLabels: State<Map<String, String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The packet counts only decide whether a last-seen time is shown; their sum is never
            // displayed.
            val hasPackets = presence.directPacketCount + presence.indirectPacketCount > 0
            val lastSeenText = buildString {
                // Hops 1 with packets gives "1 hop · <time>", hops 3 without packets gives "3
                // hops", and null hops without packets leaves the text empty.
                presence.hops?.let { hops ->
                    append("$hops hop")
                    if (hops != 1) append("s")
                    if (hasPackets) append(" \u00b7 ")
                }
                if (hasPackets) {
                    append(relativeTime(presence.lastSeenMs, nowMs))
                }
            }
            Text(
                text = lastSeenText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
            // The click handler is remembered per presence, so recompositions with the same
            // presence reuse it.
            IconButton(
                onClick = remember(presence) { RemovePresenceAction(presence, pendingRemovePresence) },
            ) {
                PresenceIcon(presence, networkLabels)
            }
        }
    }
}
