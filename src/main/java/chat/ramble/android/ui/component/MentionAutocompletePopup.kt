/*
 * The @ mention list of the chat composer, floating just above the text field while the draft
 * ends in an @query. Nodes and contacts that match are offered; a tap replaces the query with the
 * contact's mention token.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.MentionAutocomplete

@Composable
internal fun MentionAutocomplete(
    text: String,
    onTextChange: (String) -> Unit,
    contacts: List<Contact>,
    nodes: List<Contact>,
    protocol: NodeProtocol?,
    fieldHeightPx: Int,
) {
    val query = MentionAutocomplete.activeQuery(text) ?: return
    val suggestions = remember(query, contacts, nodes, protocol) {
        MentionAutocomplete.suggestions((nodes + contacts).distinctBy { it.id }, query, protocol)
    }
    if (suggestions.isEmpty()) return
    // Anchored at the field's top edge and drawn upwards, so the list never covers the text.
    Popup(alignment = Alignment.BottomStart, offset = IntOffset(0, -fieldHeightPx)) {
        Surface(tonalElevation = 3.dp, shadowElevation = 4.dp, shape = MaterialTheme.shapes.medium) {
            Column {
                for (contact in suggestions) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onTextChange(MentionAutocomplete.applySelection(text, contact, protocol)) }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text("@${contact.displayName}", style = MaterialTheme.typography.bodyMedium)
                        MentionAutocomplete.suggestionHex(contact, protocol)?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.labelSmall,
                                fontFamily = FontFamily.Monospace,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}
