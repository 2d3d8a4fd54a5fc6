/*
 * The suggestion lists above the message field: @ mentions (drawn by MentionSuggestionContent)
 * and :shortcode emojis. Picking one rewrites the shared draft text; an emoji pick is also
 * recorded in the emoji history so it ranks higher next time. DisabledPlaceholder is the field's
 * placeholder, which explains why sending is off while the field is disabled.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.notification.EmojiHistoryManager
import chat.ramble.util.EmojiShortcodes
import chat.ramble.util.EmojiSuggestion

@Composable
internal fun MentionSuggestions(
    suggestions: List<Contact>,
    nodeProtocol: NodeProtocol,
    text: MutableState<String>,
) {
    val content = remember(suggestions, nodeProtocol, text) { MentionSuggestionContent(suggestions, nodeProtocol, text) }
    content()
}

@Composable
internal fun EmojiSuggestions(
    suggestions: List<EmojiSuggestion>,
    emojiHistory: EmojiHistoryManager,
    text: MutableState<String>,
) {
    Column {
        // Same order as the mention list: the best match sits at the bottom, next to the field.
        suggestions.reversed().forEach { suggestion ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        text.value = EmojiShortcodes.applySelection(text.value, suggestion)
                        emojiHistory.record(suggestion.emoji)
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(suggestion.emoji, fontSize = 20.sp)
                Text(
                    ":${suggestion.name}:",
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
internal fun DisabledPlaceholder(enabled: Boolean, disabledPlaceholder: String) {
    Text(if (enabled) "Message" else disabledPlaceholder)
}
