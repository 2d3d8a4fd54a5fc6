/*
 * Renders a chat message input bar in one of two forms: a collapsed strip with an expand button,
 * or the full bar. The full bar has a reply preview, mention and emoji suggestion lists, a text
 * field with a budget counter, and a send button that can open a hop menu. The draft lives in the
 * shared textState, which the text field, both suggestion lists and all three send paths read and
 * write. Each send path calls onSend with the current text, then clears focus, then empties the
 * draft. The long-press on send and the menu's own callbacks both toggle hopMenuExpanded, which
 * controls whether the menu shows.
 */
package chat.ramble.android.ui.component

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import chat.ramble.domain.message.MessageBudget
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.notification.EmojiHistoryManager
import chat.ramble.util.EmojiShortcodes
import chat.ramble.util.MentionAutocomplete
import org.koin.compose.koinInject

private class MessageInputBarContent(
    private val collapsed: Boolean,
    private val onToggleCollapsed: (() -> Unit)?,
    private val replyTarget: Message?,
    private val onCancelReply: () -> Unit,
    private val mentionCandidates: List<Contact>,
    private val nodeProtocol: NodeProtocol,
    private val mentionRecents: List<Contact>,
    private val textState: MutableState<String>,
    private val leading: (@Composable () -> Unit)?,
    private val focusRequester: FocusRequester,
    private val enabled: Boolean,
    private val disabledPlaceholder: String,
    private val textBudget: MessageBudget,
    private val counterColor: Color,
    private val sendable: Boolean,
    private val txDisabled: Boolean,
    private val hopSelectorEnabled: Boolean,
    private val sendOptions: List<Pair<Int, String>>?,
    private val hopMenuExpanded: MutableState<Boolean>,
    private val onSend: (String, Int?) -> Unit,
    private val focusManager: FocusManager,
) : @Composable () -> Unit {
    /**
     * The opt-in is required because combinedClickable, used for the tap and long-press on the
     * send button, is experimental foundation API.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke() {
        // animateContentSize makes height changes animate, such as switching between collapsed and
        // expanded or a suggestion list appearing.
        Column(
            // Pad above the system gesture area so the send row sits above the nav bar.
            modifier = Modifier
                .navigationBarsPadding()
                .animateContentSize(),
        ) {
            if (collapsed) {
                // Collapsed: only an expand control, plus a dot while a draft exists.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onToggleCollapsed may be null, and in that case the button is still shown
                    // but a tap does nothing.
                    IconButton(onClick = {
                        onToggleCollapsed?.invoke()
                    }) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowUp,
                            contentDescription = "Expand message bar",
                        )
                    }
                    // isNotBlank means a draft of only spaces shows no dot, while the counter
                    // below uses isNotEmpty and does show for such a draft.
                    if (textState.value.isNotBlank()) Box(
                        Modifier
                            .size(6.dp)
                            .background(
                                MaterialTheme.colorScheme.primary,
                                CircleShape
                            ),
                    )
                }
                // Leaving the Column lambda here means none of the expanded content is emitted
                // while collapsed.
                return@Column
            }

            // Reply preview shows above the input while replying
            replyTarget?.let { msg ->
                ReplyPreview(msg, onCancelReply)
            }

            // The query is derived afresh from the whole draft on every recomposition, so it
            // changes as the user types.
            val mentionQuery = MentionAutocomplete.activeQuery(textState.value)
            // orEmpty turns a null query, meaning no active mention, into an empty list, which
            // hides the suggestion surface.
            val suggestions = mentionQuery?.let {
                MentionAutocomplete.suggestions(
                    mentionCandidates, it, nodeProtocol, mentionRecents
                )
            }.orEmpty()
            if (suggestions.isNotEmpty()) Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 2.dp,
            ) {
                // The suggestion list is handed the same draft state, so it can read and change
                // the text the field shows.
                MentionSuggestions(suggestions, nodeProtocol, textState)
            }

            // Inline emoji autocomplete for an active `:shortcode` query,
            // ranked with the recently used emojis.
            val emojiHistory = koinInject<EmojiHistoryManager>()
            // The mention and emoji queries are computed independently, so both suggestion lists
            // can appear at the same time.
            val emojiQuery = EmojiShortcodes.activeQuery(textState.value)
            val emojiSuggestions = emojiQuery?.let {
                // The recent emojis are fetched from the injected history on each recomposition
                // while an emoji query is active.
                EmojiShortcodes.suggestions(it, emojiHistory.recentEmojis())
            }.orEmpty()
            if (emojiSuggestions.isNotEmpty()) Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 2.dp,
            ) {
                // The history manager is passed on along with the draft state.
                EmojiSuggestions(emojiSuggestions, emojiHistory, textState)
            }

            // The main row lays out, in order, the optional collapse button, the leading slot, the
            // text field and the send button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Collapse control, shown only when a toggle handler is given.
                onToggleCollapsed?.let { collapse ->
                    IconButton(onClick = collapse) {
                        Icon(
                            imageVector = Icons.Filled.ExpandMore,
                            contentDescription = "Collapse message bar",
                        )
                    }
                }
                // The caller may supply extra controls for the leading slot, and nothing is drawn
                // there when it is null.
                leading?.let { leadingActions ->
                    leadingActions()
                }
                // weight(1f) makes the field column take all the width left over after the buttons
                // around it.
                Column(modifier = Modifier.weight(1f)) {
                    // onValueChange writes each edit straight back into textState, so the shared
                    // state is the only copy of the draft.
                    TextField(
                        value = textState.value,
                        onValueChange = { textState.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester),
                        placeholder = {
                            DisabledPlaceholder(
                                enabled = enabled,
                                disabledPlaceholder = disabledPlaceholder,
                            )
                        },
                        enabled = enabled,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            if (sendable) {
                                // Sending from the keyboard passes a null hop count, exactly as a
                                // plain tap on the button does.
                                onSend(textState.value, null)
                                focusManager.clearFocus()
                                // The draft is cleared only after onSend has received it. Clearing
                                // it first would send an empty string.
                                textState.value = ""
                            }
                        }),
                        maxLines = 5,
                        shape = RoundedCornerShape(24.dp),
                        colors = TextFieldDefaults.colors(
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent,
                        ),
                    )
                    // The counter shows the budget's two values as they are. For example, used 12
                    // and limit 160 renders as "12/160" and is tinted with counterColor.
                    if (textState.value.isNotEmpty()) Text(
                        text = "${textBudget.used}/${textBudget.limit}",
                        style = MaterialTheme.typography.labelSmall,
                        color = counterColor,
                        modifier = Modifier
                            .align(Alignment.End)
                            .padding(end = 12.dp, top = 2.dp),
                    )
                }
                // The outer Box anchors the DropdownMenu to the send button's position.
                Box {
                    // Tap sends; long-press opens the hop menu when hop options exist.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .combinedClickable(
                                enabled = enabled && sendable,
                                onLongClick = if (hopSelectorEnabled && sendOptions != null) {
                                    {
                                        // The long-press handler is attached when
                                        // hopSelectorEnabled is true and sendOptions is non-null.
                                        // Even then, it only opens the menu while sendable.
                                        if (sendable) hopMenuExpanded.value = true
                                    }
                                } else null,
                                onClick = {
                                    if (sendable) {
                                        // A tap sends with a null hop count, and the clickable
                                        // itself is already disabled unless both enabled and
                                        // sendable hold.
                                        onSend(textState.value, null)
                                        focusManager.clearFocus()
                                        textState.value = ""
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Tint checks are made in order, and the dimmed state wins. For example,
                        // an enabled, sendable bar with txDisabled set is red, but the same bar
                        // with sendable false is grey at 30% alpha.
                        Icon(
                            imageVector = Icons.Default.Send,
                            contentDescription = "Send",
                            tint = when {
                                !(enabled && sendable) ->
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)

                                txDisabled -> androidx.compose.ui.graphics.Color.Red
                                else -> MaterialTheme.colorScheme.primary
                            },
                        )
                    }
                    // The menu's visibility is the shared hopMenuExpanded state, which a dismissal
                    // resets to false.
                    DropdownMenu(
                        expanded = hopMenuExpanded.value,
                        onDismissRequest = { hopMenuExpanded.value = false },
                    ) {
                        // Each option pairs a hop count with its label. Choosing one always closes
                        // the menu first, then sends with that hop count only if sendable.
                        sendOptions?.forEach { (hops, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    hopMenuExpanded.value = false
                                    if (sendable) {
                                        onSend(textState.value, hops)
                                        focusManager.clearFocus()
                                        textState.value = ""
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
