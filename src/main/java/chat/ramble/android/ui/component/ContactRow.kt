/*
 * One contact in the Nodes and Contacts lists: avatar, name, how long ago it was heard and how
 * many hops away, the node it is heard through (in that node's network colour, dimmed while the
 * node is not connected), and its battery.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.ramble.android.ui.util.rememberRelativeTime
import chat.ramble.domain.model.BatterySnapshot
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence

/**
 * The via line appears only when repeaterName is non-null, and isConnected changes nothing but
 * that line's opacity; presence, when given, takes priority over the contact's own last-heard time
 * and over pathHops.
 */
@Composable
fun ContactRow(
    contact: Contact,
    repeaterName: String?,
    isConnected: Boolean,
    onClick: () -> Unit,
    repeaterNodeName: String? = null,
    networkColor: Color? = null,
    battery: BatterySnapshot? = null,
    presence: ContactNetworkPresence? = null,
    pathHops: Int? = null,
    modifier: Modifier = Modifier,
) {
    // The padding comes after clickable, so the whole padded area, not just the content, reacts to
    // taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar is drawn at a fixed 40 dp, so rows line up whatever the name length.
        ContactAvatar(contact, size = 40.dp)
        // The weight lets the text column take all width the avatar and battery leave, which keeps
        // the battery icon at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                contact.displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A time counts only when above zero: with presence.lastSeenMs at 0 the contact's own
            // lastSeenMs is tried next, and if that is 0 too no time is shown.
            val heardMs = presence?.lastSeenMs?.takeIf { it > 0 } ?: contact.lastSeenMs.takeIf { it > 0 }
            // A presence object whose hops is null still falls through to pathHops.
            val hops = presence?.hops ?: pathHops
            // listOfNotNull drops whichever part is missing; hops 0 reads "direct", 1 reads "1
            // hop", 3 reads "3 hops".
            val details = listOfNotNull(
                heardMs?.let { rememberRelativeTime(it) },
                hops?.let { if (it == 0) "direct" else "$it hop" + if (it == 1) "" else "s" },
            )
            // With neither a time nor a hop count the whole details line is left out rather than
            // drawn empty.
            if (details.isNotEmpty()) {
                Text(
                    details.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            if (repeaterName != null) {
                // Opacity 0.5 marks a node that is not connected, while keeping its name readable.
                Row(
                    modifier = Modifier.alpha(if (isConnected) 1f else 0.5f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Without a networkColor the dot takes the theme's outline colour.
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(networkColor ?: MaterialTheme.colorScheme.outline),
                    )
                    // With repeaterName "Hill" and repeaterNodeName "Base" this reads "via Hill ·
                    // Base"; a null node name leaves just "via Hill".
                    Text(
                        listOfNotNull("via $repeaterName", repeaterNodeName).joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Without a battery snapshot nothing trails the text column.
        battery?.let { BatteryIcon(level = it.batteryLevel) }
    }
}
