/*
 * Renders the details of one message inside a card column: a header with a copy button, the body,
 * the sender, optional network and channel rows, one row per duplicate, then timing rows that
 * differ for outgoing and incoming messages. Every input is a Compose State read during
 * composition, so changes to contacts, node, channel or duplicates recompose the card. Both
 * navigation callbacks are nullable, and a null callback removes or disables the matching click
 * target.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import chat.ramble.android.ui.component.ContactSummaryRow
import chat.ramble.android.ui.component.detailTimestampLabel
import chat.ramble.android.ui.component.formatDuration
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node

/**
 * Content body of the message-detail card. Use it as the content lambda of a `Card`. Tap
 * the copy affordance to copy the message body to the clipboard; the duplicate rows are only
 * clickable when a navigation action is provided.
 */
@Composable
internal fun ColumnScope.MessageDetailCardContent(
    msg: Message,
    clipboardManager: ClipboardManager,
    contacts: State<List<Contact>>,
    onNavigateToContactDetail: ((String) -> Unit)?,
    node: State<Node?>,
    channelName: State<String?>,
    duplicates: State<List<Message>>,
    onNavigateToMessageDetail: ((String) -> Unit)?,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Message", style = MaterialTheme.typography.titleSmall)
            IconButton(
                onClick = { clipboardManager.setText(AnnotatedString(msg.body)) },
                modifier = Modifier.size(24.dp),
            ) { Icon(Icons.Filled.ContentCopy, "Copy message", modifier = Modifier.size(16.dp)) }
        }
        Text(msg.body)
        Spacer(Modifier.height(2.dp))

        // Finds the sender with a linear scan of contacts by id, taking the first match, or null
        // when no contact has that id.
        val contact = contacts.value.firstOrNull { it.id == msg.fromContactId }
        val unknownLabel = Contact.unknownSenderLabel(msg.fromContactId)
        // The click handler exists only when both a matching contact and onNavigateToContactDetail
        // are present; otherwise null is passed.
        ContactSummaryRow(
            contact,
            contact?.displayName ?: unknownLabel,
            null,
            onClick = contact?.id?.let { id -> onNavigateToContactDetail?.let { navigate -> { navigate(id) } } },
        )

        node.value?.let { n ->
            val networkLabel = n.network?.name?.takeIf { it.isNotEmpty() }
                ?: n.longName.ifEmpty { n.shortName.ifEmpty { n.displayName } }
            DetailRow("Network", networkLabel)
        }
        channelName.value?.let { name -> DetailRow("Channel", name) }
        // Shows one row per duplicate. Each row opens that duplicate by its id, but only while
        // onNavigateToMessageDetail is non-null, because the clickable is disabled otherwise.
        duplicates.value.forEach { dup ->
            Box(
                modifier = Modifier.clickable(
                    enabled = onNavigateToMessageDetail != null,
                ) { onNavigateToMessageDetail?.invoke(dup.id) },
                contentAlignment = Alignment.TopStart,
            ) {
                DetailRow("Duplicate of", "${detailTimestampLabel(dup.timestampMs)} \u203a")
            }
        }
        if (msg.isOutgoing) {
            DetailRow("Time", detailTimestampLabel(msg.timestampMs))
            msg.ackedAtMs?.let { ackedMs ->
                val isAck = msg.dmContactId != null
                DetailRow(if (isAck) "Delivered" else "Acknowledged", detailTimestampLabel(ackedMs))
                // The duration appears only for direct messages whose ack time is not earlier than
                // the send time, so formatDuration never receives a negative span; for example,
                // sent at 1000 and acked at 3500 gives 2500 ms.
                if (isAck && ackedMs >= msg.timestampMs) {
                    DetailRow("Delivered In", formatDuration(ackedMs - msg.timestampMs))
                }
            }
        } else {
            // For incoming messages, timestampMs is labelled as the sync time, and the node's own
            // time is added only when it is known.
            DetailRow("Synced", detailTimestampLabel(msg.timestampMs))
            msg.nodeTimestampMs?.let { nodeMs ->
                DetailRow("Node Time", detailTimestampLabel(nodeMs))
            }
        }
    }
}
