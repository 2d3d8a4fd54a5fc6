/*
 * Renders a tappable list of mention candidates and writes the chosen one back into the shared
 * input text state. The class holds the candidate list, the protocol and the MutableState, and
 * invoke() draws one row per contact. Each click passes the current text, the contact and the
 * protocol to MentionAutocomplete.applySelection and stores the result in that state. Row contents
 * depend on MentionAutocomplete.suggestionHex: a non-null value turns the leading marker into an
 * icon and adds a right-aligned monospace label.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.MentionAutocomplete

/** Column of @ mention autocomplete suggestions; tapping one applies it to the input text. Shows the short name for Meshtastic contacts and the hex id when available. */
class MentionSuggestionContent(private val mentionSuggestions: List<Contact>, private val nodeProtocol: NodeProtocol, private val text: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier) {
            // Rows are drawn in reverse list order, so for suggestions [A, B, C] the column shows
            // C, B, A from top to bottom, and the first element sits at the bottom.
            mentionSuggestions.reversed().forEach { contact ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The current text is read when the row is tapped, not when it is
                            // composed, so the selection applies to whatever was typed last.
                            // Assigning the result to the MutableState recomposes everything that
                            // reads it.
                            text.value = MentionAutocomplete.applySelection(text.value, contact, nodeProtocol)
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // suggestionHex is called again further down, so the icon and the hex label
                    // appear together only while both calls return the same result.
                    if (MentionAutocomplete.suggestionHex(contact, nodeProtocol) != null) {
                        Icon(
                            imageVector = Icons.Default.CellTower,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    } else {
                        Text(
                            "@",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Text(
                        text = contact.displayName,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The bracketed short name needs three things: a non-null value, a non-blank
                    // value and NodeProtocol.MESHTASTIC. A value such as "  " shows nothing.
                    contact.shortName?.let { sn ->
                        if (nodeProtocol == NodeProtocol.MESHTASTIC && sn.isNotBlank()) {
                            Text(
                                text = "[$sn]",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The weighted Spacer takes up all leftover width and pushes the hex text to
                    // the row's end. Without a hex value no spacer is added, and the row's items
                    // stay packed at the start.
                    MentionAutocomplete.suggestionHex(contact, nodeProtocol)?.let { hx ->
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = hx,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}
