/*
 * Renders the node's contact storage section: a warning row with a Manage button when the node's
 * contact list is full, then on/off switches for which contact kinds the node saves automatically.
 * The section keeps no state of its own: each switch shows the flag from the `autoAdd` value
 * passed in, and a change hands `onSetAutoAdd` a copy of that value with one field altered. A
 * switch therefore only moves once the caller passes the updated settings back. When there are no
 * settings and the list is not full, nothing is drawn, not even the title.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.ramble.protocol.meshcore.MeshCoreAutoAdd

/**
 * `onSetAutoAdd` always receives the whole settings object rather than a single flag, so the
 * caller can store or send it as one unit.
 */
@Composable
fun ContactStorageSection(
    autoAdd: MeshCoreAutoAdd?,
    contactsFull: Boolean,
    onSetAutoAdd: (MeshCoreAutoAdd) -> Unit,
    onManageContacts: () -> Unit,
) {
    // Nothing to show when the node has no auto-add settings and still has room.
    if (autoAdd == null && !contactsFull) return

    // The title sits outside the `Card`, so it lands in whatever layout the caller places this
    // section in.
    Text(
        text = "Contacts on Node",
        style = MaterialTheme.typography.titleMedium,
    )
    Card {
        Column {
            // The warning row comes first so it sits above the switches. It also shows when
            // `autoAdd` is null, and then the card holds only this row and its divider.
            if (contactsFull) {
                ListItem(
                    headlineContent = { Text("The node cannot hold any more contacts") },
                    supportingContent = {
                        Text(
                            "Messages and share paths still come and go, but nothing new can be saved until room has been made.",
                        )
                    },
                    leadingContent = {
                        Icon(
                            imageVector = Icons.Filled.Warning,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error,
                        )
                    },
                    trailingContent = {
                        TextButton(onClick = onManageContacts) { Text("Manage") }
                    },
                )
                HorizontalDivider()
            }
            if (autoAdd != null) {
                Text(
                    text = "Save these automatically",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp),
                )
                // Each lambda copies from the `autoAdd` of the current composition. For example,
                // turning companions off from companions=true and repeaters=true sends
                // companions=false and repeaters=true, leaving every other flag as it was.
                AutoAddToggle(
                    label = "Companions",
                    supportingText =
                        "People you message. Turning this off means a DM only works after " +
                            "you add the contact by hand.",
                    checked = autoAdd.companions,
                    onCheckedChange = { onSetAutoAdd(autoAdd.copy(companions = it)) },
                )
                AutoAddToggle(
                    label = "Repeaters",
                    supportingText =
                        "Ramble tracks repeaters on its own for path labels, so the node " +
                            "does not need them.",
                    checked = autoAdd.repeaters,
                    onCheckedChange = { onSetAutoAdd(autoAdd.copy(repeaters = it)) },
                )
                AutoAddToggle(
                    label = "Room servers",
                    supportingText = null,
                    checked = autoAdd.roomServers,
                    onCheckedChange = { onSetAutoAdd(autoAdd.copy(roomServers = it)) },
                )
                AutoAddToggle(
                    label = "Sensors",
                    supportingText = null,
                    checked = autoAdd.sensors,
                    onCheckedChange = { onSetAutoAdd(autoAdd.copy(sensors = it)) },
                )
                // This divider sets the eviction switch apart from the four switches above, which
                // choose the contact kinds to save.
                HorizontalDivider()
                AutoAddToggle(
                    label = "Replace oldest when full",
                    supportingText =
                        "Evict the oldest contact that is not a favorite, instead of " +
                            "refusing the new one.",
                    checked = autoAdd.overwriteOldest,
                    onCheckedChange = { onSetAutoAdd(autoAdd.copy(overwriteOldest = it)) },
                )
            }
        }
    }
}

@Composable
private fun AutoAddToggle(
    label: String,
    supportingText: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // `supportingText?.let` wraps the string in a composable lambda only when it is non-null. A
    // null value leaves `supportingContent` null, so the row has no second line, as for Room
    // servers and Sensors.
    ListItem(
        headlineContent = { Text(label) },
        supportingContent = supportingText?.let { { Text(it) } },
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
            )
        },
    )
}
