/*
 * Renders one network-presence row of a lazy list as a list item. The row is looked up by index,
 * and helper composables draw the headline and trailing slot from that same presence.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.ramble.domain.model.ContactNetworkPresence

@Composable
internal fun LazyItemScope.NetworkPresenceItem(
    items: List<ContactNetworkPresence>,
    index: Int,
    networkLabels: Map<String, String>,
    nowMs: Long,
    pendingRemovePresence: MutableState<ContactNetworkPresence?>,
) {
    // The index must lie within items. The entry is read once and shared by both slots.
    val presence = items[index]
    ListItem(
        headlineContent = {
            NetworkPresenceHeadline(
                presence = presence,
                networkLabels = networkLabels,
            )
        },
        trailingContent = {
            NetworkPresenceTrailing(
                presence = presence,
                nowMs = nowMs,
                pendingRemovePresence = pendingRemovePresence,
                networkLabels = networkLabels,
            )
        },
    )
}
