/*
 * Builds the chat composer for a conversation. MessageInputBar keeps the draft text and the
 * hop-menu state in remembered Compose state. On every recomposition it runs the draft through the
 * caller's budget function, and that one result drives the status colour, the status text, the
 * long-message warning and whether sending is allowed. It switches between a collapsed tap target
 * and the full editor, which is a reply preview, an optional hop row, the text field with mention
 * autocomplete, and a status strip. ReplyPreview and the hop option lists are helpers it uses, and
 * TracerouteHopDialog is a standalone picker built from the traceroute options.
 */
package chat.ramble.android.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.ramble.domain.message.MessageBudget
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.MessageImages

/**
 * Each pair is a hop count and its label. When no custom hopOptions are passed, the first entry
 * becomes the hop row's displayed label and the hop count its Send button uses, so the default
 * here is 0 hops.
 */
val MESHTASTIC_HOP_OPTIONS = listOf(0 to "0 hops", 1 to "1 hop", 7 to "7 hops")
/**
 * Traceroute choices, where the label "Max" stands for a hop count of 7. The first entry, 1, is
 * what the hop row's Send button uses in traceroute mode.
 */
val TRACEROUTE_HOP_OPTIONS  = listOf(1 to "1", 3 to "3", 7 to "Max")

/**
 * Shows a dialog with one chip per traceroute hop option. The chosen hop count goes to onSelect,
 * and then the dialog closes itself through onDismiss.
 */
@Composable
fun TracerouteHopDialog(
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    // The confirm button is empty, so the chips are the only way to pick a value, and Cancel only
    // dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Traceroute Hops") },
        text = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip calls onSelect before onDismiss, so the caller gets the value before
                // any dismissal state change. The chips are never shown as selected.
                TRACEROUTE_HOP_OPTIONS.forEach { (value, label) ->
                    FilterChip(
                        selected = false,
                        onClick = { onSelect(value); onDismiss() },
                        label = { Text(label) },
                    )
                }
            }
        },
    )
}

/**
 * Message input bar: optional reply preview, the input row and a status
 * strip driven by the [MessageBudget] returned from [budget]. Extra
 * controls are passed in via [trailing].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageInputBar(
    replyTarget: Message?,
    onCancelReply: () -> Unit,
    onSend: (String, Int) -> Unit,
    /** Disables the input controls when false. */
    enabled: Boolean = true,
    /** Measures the draft text against the current byte limit. */
    budget: (String) -> MessageBudget,
    /** Shows the hop controls. */
    showHops: Boolean = false,
    /** Uses the traceroute hop options and control. */
    isTraceroute: Boolean = false,
    /** Contacts offered by the @-mention autocomplete. */
    contacts: List<Contact> = emptyList(),
    /** Mesh nodes passed through to the mention autocomplete. */
    nodes: List<Contact> = emptyList(),
    /** Protocol of the connected node; passed to the mention autocomplete. */
    protocol: NodeProtocol? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    /** Collapsed state: only a tap target is shown; tapping it calls [onExpand]. */
    collapsed: Boolean = false,
    onExpand: (() -> Unit)? = null,
    hopOptions: List<Pair<Int, String>>? = null,
    statusText: String = "Disconnected",
    /** When true, shows the Meshtastic non-ASCII byte warning when the text is long. */
    showLongWarning: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The draft lives only in this composable's remembered state, so the parent never sees it
    // until a send callback passes it out. It keeps its selection, so a picked mention can place
    // the cursor after itself.
    var draft by remember { mutableStateOf(TextFieldValue("")) }
    val text = draft.text
    // This flag is shared by the hop text field, its menu, and the traceroute icon button.
    var hopDropdownExpanded by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Focus the input when a reply is opened, and when the bar expands
    // from collapsed.
    LaunchedEffect(replyTarget?.id) {
        // The effect is keyed on the reply id, so switching to a different message refocuses the
        // field, but clearing the reply to null does not. requestFocus throws if the requester is
        // not yet attached to a composed field, and runCatching absorbs that.
        if (replyTarget != null && enabled) {
            runCatching { focusRequester.requestFocus() }
        }
    }
    // This holds the previous collapsed value across recompositions. It starts equal to the first
    // value, so the initial launch sees no transition and never steals focus.
    val wasCollapsed = remember { mutableStateOf(collapsed) }
    LaunchedEffect(collapsed) {
        val prev = wasCollapsed.value
        wasCollapsed.value = collapsed
        // Focus is requested only on a true-to-false transition. For example, going from
        // collapsed=true to collapsed=false gives prev=true, so focus is requested, while going
        // from false to true or staying false does not.
        if (prev && !collapsed && enabled) {
            runCatching { focusRequester.requestFocus() }
        }
    }

    // The budget is recomputed on every recomposition from the current draft, including every
    // keystroke.
    val msgBudget = budget(text)
    // Amber when long, past the visible-repeats threshold, or within 10%
    // of the limit.
    val statusColor = when {
        // Branch order sets priority. Going over the limit shows the error colour even when the
        // draft is also long or past the repeats threshold.
        msgBudget.isOver -> MaterialTheme.colorScheme.error
        msgBudget.isLong -> Color(0xFFFF9800)
        // When the budget reports a repeats limit, only the repeats threshold decides between
        // amber and muted, and the 90% byte check below is skipped.
        msgBudget.repeatsVisibleLimit != null -> {
            if (msgBudget.isPastRepeatsVisible) Color(0xFFFF9800)
            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
        }
        // For example, with limit 200, used 180 turns amber and 179 stays muted.
        msgBudget.used >= msgBudget.limit * 0.9 -> Color(0xFFFF9800)
        else                                  -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
    }

    // Blank drafts such as "   " cannot be sent, nor can a draft the budget reports as over.
    val canSend = enabled && text.isNotBlank() && !msgBudget.isOver

    // The warning sits in this outer Column above the Surface, so it pushes the bar down instead
    // of overlapping it.
    Column(modifier = modifier) {
    // Shown above the Surface, centred so the card fits its text.
    AnimatedVisibility(
        visible = showLongWarning && enabled && !collapsed && msgBudget.isLong && !msgBudget.isOver,
        modifier = Modifier.align(Alignment.CenterHorizontally),
        enter = fadeIn() + expandVertically(expandFrom = Alignment.Bottom),
        exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Bottom),
    ) {
        // The first padding is an outer margin and the second is padding inside the background and
        // border, because modifier order decides what gets drawn.
        Text(
            text = "Note: Meshtastic counts bytes, not characters. Non-ASCII text uses more bytes.",
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .background(
                    Color(0xFFFF9800),
                    shape = MaterialTheme.shapes.medium,
                )
                .border(
                    width = 0.75.dp,
                    color = Color.White,
                    shape = MaterialTheme.shapes.medium,
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = Color.White,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // One Surface holds both layouts, so switching collapsed swaps its content while the outer
    // warning stays put.
    Surface(
        tonalElevation = 2.dp,
    ) {
        // The collapsed field is disabled and read-only, and it shows an empty value even if a
        // draft exists. The draft is kept in state and reappears when the bar expands.
        if (collapsed) {
            // Collapsed: a tap-to-expand row with a read-only field.
            val collapsedInteraction = remember { MutableInteractionSource() }
            // Passing indication = null removes the ripple. If onExpand is null, the tap does
            // nothing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp)
                    .clickable(
                        indication = null,
                        interactionSource = collapsedInteraction,
                    ) { onExpand?.invoke() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The collapsed field takes the remaining width through weight(1f), leaving room
                // for the trailing controls.
                OutlinedTextField(
                    value = "",
                    onValueChange = {},
                    enabled = false,
                    readOnly = true,
                    placeholder = {
                        Text(
                            "Enter message or @ to show nearby nodes",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                        )
                    },
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.weight(1f),
                )
                // trailing is invoked with this Row as its RowScope receiver, so it can use weight
                // or align.
                trailing?.invoke(this)
            }
        } else {
            // Centre the body only when there are leading controls
            // (reply preview or hop control).
            val hasLeadingControls = replyTarget != null || showHops
            // With no reply preview and no hop row, the column keeps start alignment.
            Column(
                horizontalAlignment = if (hasLeadingControls) Alignment.CenterHorizontally
                                      else Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
            ) {
                if (replyTarget != null) {
                    // The bottom padding separates the preview from the hop row or text field that
                    // follows.
                    ReplyPreview(replyTarget, onCancel = onCancelReply, modifier = Modifier.padding(bottom = 8.dp))
                }

                // Hop control with its own Send button.
                if (showHops) {
                    // Caller-supplied hopOptions always win. Otherwise the mode picks the
                    // traceroute or Meshtastic list.
                    val opts = hopOptions
                    val currentOpts = opts ?: if (isTraceroute) TRACEROUTE_HOP_OPTIONS else MESHTASTIC_HOP_OPTIONS
                    // In this row, trailing sits at the start, the hop control is centred between
                    // two weighted spacers, and Send is at the end.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When showHops is true, trailing is placed here, and the input row skips
                        // it, so it appears only once.
                        if (trailing != null) trailing()
                        Spacer(Modifier.weight(1f))
                        if (isTraceroute) {
                            IconButton(
                                onClick = { hopDropdownExpanded = true },
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(Icons.Default.AccountTree, contentDescription = "Traceroute hops", modifier = Modifier.size(18.dp))
                            }
                            if (hopDropdownExpanded) {
                                TracerouteHopDialog(
                                    onDismiss = { hopDropdownExpanded = false },
                                    onSelect = { hops ->
                                        if (canSend) {
                                            onSend(text, hops)
                                            draft = TextFieldValue("")
                                        }
                                    },
                                )
                            }
                        } else {
                            // The anchored field always shows the first option's label, or "Hops"
                            // if the list is empty. It does not reflect a chosen value.
                            ExposedDropdownMenuBox(
                                expanded = hopDropdownExpanded,
                                onExpandedChange = { hopDropdownExpanded = it },
                            ) {
                                OutlinedTextField(
                                    value = currentOpts.firstOrNull()?.second ?: "Hops",
                                    onValueChange = {},
                                    readOnly = true,
                                    singleLine = true,
                                    modifier = Modifier
                                        .menuAnchor()
                                        .width(110.dp)
                                        .height(48.dp),
                                    textStyle = MaterialTheme.typography.bodySmall,
                                    trailingIcon = { Icon(Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(16.dp)) },
                                )
                                ExposedDropdownMenu(
                                    expanded = hopDropdownExpanded,
                                    onDismissRequest = { hopDropdownExpanded = false },
                                ) {
                                    // Picking a menu item sends the draft immediately with that
                                    // hop count and closes the menu. It does not store a
                                    // selection.
                                    currentOpts.forEach { (hops, label) ->
                                        DropdownMenuItem(
                                            text = { Text(label) },
                                            onClick = { onSend(text, hops); draft = TextFieldValue(""); hopDropdownExpanded = false },
                                            enabled = canSend,
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.weight(1f))
                        // This sends with the first option's hop count, falling back to 7 for an
                        // empty list. With the defaults, that is 0 for Meshtastic and 1 for
                        // traceroute.
                        Button(
                            onClick = { onSend(text, currentOpts.firstOrNull()?.first ?: 7); draft = TextFieldValue("") },
                            enabled = canSend,
                        ) { Text("Send") }
                    }
                }

                // Text field with mention autocomplete, and the send button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // trailing goes here only when the hop row is hidden, which matches the check
                    // on the hop row's own placement.
                    if (!showHops && trailing != null) {
                        trailing()
                        Spacer(Modifier.width(4.dp))
                    }
                    // This starts at 0 until the Box is first measured, then follows the Box's
                    // pixel height, which is passed to the autocomplete as fieldHeightPx.
                    var textFieldHeightPx by remember { mutableStateOf(0) }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .onSizeChanged { textFieldHeightPx = it.height },
                    ) {
                        // The focusRequester is attached here, so the focus effects above can
                        // reach this field only while the bar is expanded.
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { draft = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequester),
                            enabled = enabled,
                            maxLines = 4,
                            placeholder = {
                                Text(
                                    "Enter message or @ to show nearby nodes",
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                )
                            },
                            shape = MaterialTheme.shapes.medium,
                        )
                        // The autocomplete is left out entirely while disabled. It can rewrite the
                        // draft through the same text state the field uses.
                        if (enabled) {
                            MentionAutocomplete(
                                text = text,
                                onTextChange = { draft = TextFieldValue(it, TextRange(it.length)) },
                                contacts = contacts,
                                nodes = nodes,
                                protocol = protocol,
                                fieldHeightPx = textFieldHeightPx,
                            )
                        }
                    }
                    Spacer(Modifier.width(4.dp))
                    // This button always sends with a hop count of 7, whatever hop options are in
                    // use.
                    TextButton(
                        enabled = canSend,
                        onClick = {
                            onSend(text, 7)
                            draft = TextFieldValue("")
                        },
                    ) {
                        Text("Send")
                    }
                }

                // Status strip driven by the byte budget; [statusText] shows
                // while the budget is empty.
                Text(
                    text = when {
                        // The order sets which message wins. Over-limit beats duplicate playback,
                        // which beats the empty-draft status, then long, then repeats, then the
                        // plain count.
                        msgBudget.isOver ->
                            "${msgBudget.overBy} bytes over limit — ${msgBudget.used}/${msgBudget.limit}"
                        msgBudget.repeatsVisibleLimit != null && msgBudget.isPastRepeatsVisible ->
                            "Duplicate playback active — ${msgBudget.repeatsVisibleUsed}/${msgBudget.repeatsVisibleLimit}"
                        // statusText appears only when the draft is neither over nor past the
                        // repeats threshold and the budget reports it empty.
                        msgBudget.isEmpty() ->
                            statusText
                        msgBudget.isLong ->
                            if (msgBudget.repeatsVisibleLimit != null)
                                "Long transmission — ${msgBudget.seconds}s on air, repeats ${msgBudget.repeatsVisibleUsed}/${msgBudget.repeatsVisibleLimit}"
                            else
                                "Long transmission — ${msgBudget.seconds}s on air"
                        // Drafts that are not long but have a repeats limit show airtime and
                        // repeats instead of byte usage.
                        msgBudget.repeatsVisibleLimit != null ->
                            "${msgBudget.seconds}s on air, repeats ${msgBudget.repeatsVisibleUsed}/${msgBudget.repeatsVisibleLimit}"
                        else ->
                            "${msgBudget.used}/${msgBudget.limit}, ${msgBudget.seconds}s on-air"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = statusColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 2.dp, end = 12.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    } // outer Column
}

/**
 * Renders a compact row with a close button and a single line of context for the message being
 * replied to. Tapping the close button calls onCancel.
 */
@Composable
fun ReplyPreview(replyTo: Message, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button is sized at 20dp around a 16dp icon to keep the preview row short.
        IconButton(onClick = onCancel, modifier = Modifier.size(20.dp)) {
            Icon(Icons.Default.Close, "Cancel", modifier = Modifier.size(16.dp))
        }
        // The preview text comes from MessageImages.previewText applied to the message body, not
        // from the raw body.
        val preview = MessageImages.previewText(replyTo.body)
        // Text is cut at 60 characters, and the ellipsis is added only when something was cut. A
        // 75-character preview shows 60 characters followed by "…", while a 60-character preview
        // shows in full.
        Text(
            text = "↩ Replying to: ${preview.take(60)}${if (preview.length > 60) "…" else ""}",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
