/*
 * Lists the direct-message conversations, newest activity first: each row shows the contact's
 * avatar, name, when the last message went or came, and the unread count. A tap opens the
 * conversation. In selection mode a tap toggles the row's check box instead, and a bar at the top
 * marks the checked conversations read or unread, or deletes them (after a confirmation). Leaving selection
 * mode clears the checks.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.util.rememberRelativeTime
import chat.ramble.domain.model.Contact
import chat.ramble.viewmodel.ContactListViewModel
import org.koin.compose.koinInject

/**
 * Ids starting with this prefix belong to rows that have no contact of their own.
 */
private const val SYNTHETIC_PREFIX = "synthetic-"

/** The DM thread's contact id: a synthetic row (a thread without a contact) carries it as hexUserId. */
private fun Contact.threadId(): String = if (id.startsWith(SYNTHETIC_PREFIX)) hexUserId else id

/**
 * The caller owns selectionMode; the set of checked conversations is kept here and is cleared
 * whenever selection mode is turned off.
 */
@Composable
fun DmListPanel(
    onOpenChat: (String) -> Unit,
    selectionMode: Boolean,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    modifier: Modifier = Modifier,
) {
    val vm = koinInject<ContactListViewModel>()
    val contacts by vm.dmContacts.collectAsStateWithLifecycle()
    val lastMessages by vm.dmLastMessages.collectAsStateWithLifecycle()
    val unreadCounts by vm.unreadDmCounts.collectAsStateWithLifecycle()
    // The lookup is by contactId; if two messages share an id, associateBy keeps the later one in
    // the list.
    val lastById = remember(lastMessages) { lastMessages.associateBy { it.contactId } }
    // Unread counts are looked up by thread id; a thread missing from this map counts as 0 unread.
    val unreadById = remember(unreadCounts) { unreadCounts.associate { it.contactId to it.count } }
    // Newest thread first; threads without a known last message sink to the end.
    val rows = remember(contacts, lastById) {
        // Long.MIN_VALUE sorts threads with no last message after all others, and since the sort
        // is stable, such threads keep the view model's order among themselves.
        contacts.sortedByDescending { lastById[it.threadId()]?.timestampMs ?: Long.MIN_VALUE }
    }
    // The set holds thread ids, the ids the view model's actions take, not the row keys.
    var checked by remember { mutableStateOf(emptySet<String>()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The effect reruns on every change of selectionMode, including the first composition, and
    // empties the checks only when selection mode is off.
    LaunchedEffect(selectionMode) { if (!selectionMode) checked = emptySet() }

    Column(modifier = modifier) {
        if (selectionMode) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count shows the checked thread ids from this panel's own set.
                Text(
                    "${checked.size} selected",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(start = 8.dp).weight(1f),
                )
                // Each checked thread is marked read, then the checks are cleared while selection
                // mode stays on.
                TextButton(
                    enabled = checked.isNotEmpty(),
                    onClick = {
                        checked.forEach { vm.setDmRead(it, true) }
                        checked = emptySet()
                    },
                ) { Text("Mark read") }
                // Each checked thread is marked unread, then the checks are cleared while
                // selection mode stays on.
                TextButton(
                    enabled = checked.isNotEmpty(),
                    onClick = {
                        checked.forEach { vm.setDmRead(it, false) }
                        checked = emptySet()
                    },
                ) { Text("Mark unread") }
                // This only opens the confirmation; the checks stay as they are until the dialog's
                // Delete is pressed.
                TextButton(enabled = checked.isNotEmpty(), onClick = { confirmDelete = true }) { Text("Delete") }
            }
        }
        // The empty message replaces the list, while the selection bar above can still show.
        if (rows.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    "No direct messages yet. Open a contact to start one.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = contentPadding) {
                // Rows are keyed by contact.id, which differs from the thread id on rows that have
                // no contact, so ids must be unique across the list.
                items(rows, key = { it.id }) { contact ->
                    val threadId = contact.threadId()
                    DmRow(
                        contact = contact,
                        lastTimestampMs = lastById[threadId]?.timestampMs,
                        lastOutgoing = lastById[threadId]?.isOutgoing == true,
                        unread = unreadById[threadId] ?: 0,
                        selectionMode = selectionMode,
                        checked = threadId in checked,
                        onClick = {
                            if (selectionMode) {
                                // The tap toggles membership: a checked thread is removed, an
                                // unchecked one added.
                                checked = if (threadId in checked) checked - threadId else checked + threadId
                            } else {
                                onOpenChat(threadId)
                            }
                        },
                    )
                }
            }
        }
    }

    // Cancelling or dismissing only closes the dialog and leaves the checks in place for another
    // try.
    if (confirmDelete) {
        // The count in the text is the number of checked threads at the time of drawing.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete conversations?") },
            text = { Text("The messages of ${checked.size} conversation(s) are removed from this phone.") },
            confirmButton = {
                TextButton(onClick = {
                    checked.forEach { vm.deleteDmConversation(it) }
                    checked = emptySet()
                    confirmDelete = false
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun DmRow(
    contact: Contact,
    lastTimestampMs: Long?,
    lastOutgoing: Boolean,
    unread: Int,
    selectionMode: Boolean,
    checked: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The check box calls the same onClick as the row, so tapping either toggles the
        // conversation the same way.
        if (selectionMode) {
            Checkbox(checked = checked, onCheckedChange = { onClick() })
        }
        ContactAvatar(contact, size = 40.dp)
        Column(modifier = Modifier.weight(1f)) {
            // A semi-bold name marks any conversation with at least one unread message.
            Text(
                contact.displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (unread > 0) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Without a last message there is no time line, leaving just the name.
            if (lastTimestampMs != null) {
                val ago = rememberRelativeTime(lastTimestampMs)
                // A last message sent from this phone gets a "You · " prefix before the relative
                // time.
                Text(
                    if (lastOutgoing) "You · $ago" else ago,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
        if (unread > 0) {
            // Counts above 99 are capped in the badge, so 120 shows as "99+".
            Badge { Text(if (unread > 99) "99+" else unread.toString()) }
        } else {
            Spacer(Modifier.width(0.dp))
        }
    }
}
