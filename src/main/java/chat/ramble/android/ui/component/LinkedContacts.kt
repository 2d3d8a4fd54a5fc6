/*
 * Renders a contact's group of linked contacts and lets the user grow or shrink it.
 * LinkedContactsRows is stateless: the caller owns the expanded flag and receives every open, add
 * and remove action through callbacks. The collapsed avatars and the expanded member rows each
 * keep their own menu flag and share RemoveLinkMenu for the long-press removal. LinkPickerSheet
 * drives ContactLinksViewModel: it opens the picker while the sheet is in composition and closes
 * it on disposal, then filters the picker state by a saved query. A tapped candidate is linked at
 * once, or first confirmed in a dialog when it carries a merge prompt.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.domain.model.label
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import chat.ramble.viewmodel.ContactLinksViewModel
import chat.ramble.viewmodel.LinkCandidate
import chat.ramble.viewmodel.LinkPickerState

/**
 * UI for a contact's linked-contacts group — one logical contact reachable
 * via several protocols.
 *
 * In the "Linked:" row the avatars sit inline next to the "Linked:" label
 * ([COLLAPSED_LIMIT] at most) with a "+N" chip once the group grows past that.
 *
 * Long-press a member for its "Remove link" option.
 */

private const val COLLAPSED_LIMIT = 5
/**
 * Shared by the member avatars, the "+N" chip and the add button, so every circle in the inline
 * row has the same size.
 */
private val LINK_AVATAR_SIZE = 28.dp

/**
 * Emits the header Row and then, when expanded, one member row per contact as siblings in the
 * caller's layout, so the caller's container decides how they stack under the header.
 */
@Composable
fun LinkedContactsRows(
    linked: List<Contact>,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onOpen: (Contact) -> Unit,
    onAdd: () -> Unit,
    onRemove: (Contact) -> Unit,
) {
    // One 60%-alpha onSurface tint keeps the label and chevron visually secondary to the avatars.
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Label (+ expand chevron) in its own fixed-width slot so "Linked:"
        // always stays at the same x-position.
        Row(
            modifier = Modifier
                .width(140.dp)
                .then(
                    if (linked.isNotEmpty()) Modifier.clickable(onClick = onToggleExpanded) else Modifier,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "Linked:", color = muted, style = MaterialTheme.typography.bodySmall)
            // The chevron uses the same non-empty check as the slot's clickable modifier, so an
            // empty group shows a bare label that ignores taps. The chevron points right when
            // collapsed and is rotated 90 degrees to point down when expanded.
            if (linked.isNotEmpty()) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = if (expanded) "Collapse" else "Expand",
                    tint = muted,
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(if (expanded) 90f else 0f),
                )
            }
        }
        // Collapsed: up to COLLAPSED_LIMIT avatars, then a "+N" chip.
        // Expanded: avatars are replaced by the full member rows below;
        // only the "+" button (growing the group) stays here.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When expanded, no avatars or chip are drawn here; the members appear only as full
            // rows below.
            if (!expanded) {
                // With 7 members, take(5) draws the first 5 avatars in list order; with 3 members
                // it draws all 3.
                linked.take(COLLAPSED_LIMIT).forEach { contact ->
                    LinkedAvatar(
                        contact = contact,
                        onOpen = { onOpen(contact) },
                        onRemove = { onRemove(contact) },
                    )
                }
                // The chip appears only past the limit: 5 members show no chip, while 7 members
                // show 5 avatars and a chip.
                if (linked.size > COLLAPSED_LIMIT) {
                    // Tapping the chip expands the group instead of opening a contact, because it
                    // stands for several members.
                    Surface(
                        modifier = Modifier
                            .size(LINK_AVATAR_SIZE)
                            .clip(CircleShape)
                            .clickable(onClick = onToggleExpanded),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // For 7 members, extra is 7 - 5 = 2 and the chip reads "+2".
                            val extra = linked.size - COLLAPSED_LIMIT
                            Text(
                                text = "+$extra",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
            // The add button sits outside the expanded check, so it stays visible in both modes
            // and also when the group is empty.
            Box(
                modifier = Modifier
                    .size(LINK_AVATAR_SIZE)
                    .clip(CircleShape)
                    .border(1.5.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f), CircleShape)
                    .clickable(onClick = onAdd),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "Add link",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
    // Each member row carries its own copies of the open and remove callbacks, so a long press
    // here removes the same contact as the matching avatar would.
    if (expanded) {
        // Avatar alone doesn't tell which protocol/identity this member
        // uses — so each gets a full row.
        linked.forEach { contact ->
            LinkedMemberRow(
                contact = contact,
                onOpen = { onOpen(contact) },
                onRemove = { onRemove(contact) },
            )
        }
    }
}

/**
 * A tap opens the contact. A long press gives haptic feedback and sets the local menuOpen flag,
 * which RemoveLinkMenu reads as its expanded state.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LinkedAvatar(contact: Contact, onOpen: () -> Unit, onRemove: () -> Unit) {
    // The flag is remembered per avatar, so at most one member's menu opens from a given long
    // press.
    var menuOpen by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // Infrastructure contacts get a rounded-square clip instead of a circle, and the clip also
    // bounds the click area.
    val shape = if (contact.category == ContactCategory.INFRASTRUCTURE) {
        RoundedCornerShape(6.dp)
    } else {
        CircleShape
    }
    // The outer Box anchors the dropdown to this avatar instead of to the whole row.
    Box {
        Box(
            modifier = Modifier
                .clip(shape)
                .combinedClickable(
                    onClick = onOpen,
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        menuOpen = true
                    },
                ),
        ) {
            ContactAvatar(contact = contact, size = LINK_AVATAR_SIZE)
        }
        // The dismiss lambda resets menuOpen, so both an outside tap and choosing the item close
        // the menu.
        RemoveLinkMenu(contact, menuOpen, { menuOpen = false }, onRemove)
    }
}

/// A member's contact-row-style entry shown under the "Linked:" label while
/// expanded. Supports the same long-press "Remove link" menu as the
/// collapsed avatar row.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LinkedMemberRow(contact: Contact, onOpen: () -> Unit, onRemove: () -> Unit) {
    var menuOpen by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // The outer Box wraps the row so the dropdown anchors to this member's entry.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = onOpen,
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        menuOpen = true
                    },
                )
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ContactAvatar(contact = contact, size = LINK_AVATAR_SIZE)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // longName wins only when it is non-null and non-empty; otherwise the row falls
                // back to displayName, truncated to one line.
                Text(
                    text = contact.longName?.takeIf { it.isNotEmpty() } ?: contact.displayName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The second line names the member's protocol, so two members with the same name
                // can be told apart.
                Text(
                    text = contact.protocol.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The trailing chevron is decorative, hence its null contentDescription; the row's own
            // click does the opening.
            Icon(
                Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                modifier = Modifier.size(18.dp),
            )
        }
        RemoveLinkMenu(contact, menuOpen, { menuOpen = false }, onRemove)
    }
}

/**
 * Closing runs before onRemove, so the menu flag is already cleared if the removal drops this
 * member from the list and disposes its composable.
 */
@Composable
private fun RemoveLinkMenu(contact: Contact, expanded: Boolean, onDismiss: () -> Unit, onRemove: () -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = { Text("Remove link to ${contact.displayName}") },
            onClick = {
                onDismiss()
                onRemove()
            },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        )
    }
}

/// Bottom sheet for picking a contact to link; candidates that come with a
/// merge prompt are confirmed in a dialog first.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkPickerSheet(vm: ContactLinksViewModel, onDismiss: () -> Unit) {
    // Keyed on vm, so openPicker runs once per view model while the sheet is composed and
    // closePicker runs when it leaves. A new vm instance closes the old picker before opening the
    // new one.
    DisposableEffect(vm) {
        vm.openPicker()
        onDispose { vm.closePicker() }
    }
    // A null picker state means no candidates have arrived yet and drives the spinner branch
    // below.
    val shown by vm.picker.collectAsStateWithLifecycle()
    // The query survives configuration changes through rememberSaveable. pendingMerge uses plain
    // remember, so an open merge dialog is lost on recreation.
    var query by rememberSaveable { mutableStateOf("") }
    // Filtering reruns only when the picker state or the query changes, not on every
    // recomposition; a null state stays null.
    val filtered = remember(shown, query) { shown?.filtered(query) }
    var pendingMerge by remember { mutableStateOf<LinkCandidate?>(null) }

    // Both a direct tap and the dialog's Merge button end here. The helper clears the pending
    // dialog, links by contact id and closes the sheet.
    fun link(candidate: LinkCandidate) {
        pendingMerge = null
        vm.link(candidate.contact.id)
        onDismiss()
    }

    // skipPartiallyExpanded makes the sheet open straight to full height, which leaves room for
    // the search field and the list.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Link contact", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Name or public key") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button appears only while the query is non-empty and resets it
                        // to show the unfiltered list.
                        IconButton(onClick = { query = "" }) {
                            Icon(Icons.Default.Close, contentDescription = "Clear")
                        }
                    }
                },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Branch order matters: the null check must come first so the smart cast makes
            // isEmpty, suggested and others safe to read.
            when {
                filtered == null -> Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                // The empty message tells the two cases apart: with no query nothing is linkable
                // ("No contacts"), and with a query the filter excluded everything ("No matches").
                filtered.isEmpty -> Text(
                    text = if (query.isEmpty()) "No contacts" else "No matches",
                    modifier = Modifier.padding(vertical = 24.dp).align(Alignment.CenterHorizontally),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    if (filtered.suggested.isNotEmpty()) {
                        // Keys carry a section prefix, so a contact listed in both sections still
                        // gets distinct keys such as "s:" plus its id and "o:" plus its id, and
                        // header keys never clash with row keys.
                        item(key = "h:suggested") { PickerSectionHeader("Suggested") }
                        items(filtered.suggested, key = { "s:${it.contact.id}" }) { candidate ->
                            CandidateRow(candidate) {
                                // A candidate with a merge prompt is parked in pendingMerge to
                                // open the dialog; any other candidate links immediately.
                                if (candidate.mergePrompt != null) pendingMerge = candidate else link(candidate)
                            }
                        }
                    }
                    if (filtered.others.isNotEmpty()) {
                        item(key = "h:others") {
                            // With no suggestions the list is just "Contacts"; otherwise the
                            // second section is labelled "Others".
                            PickerSectionHeader(if (filtered.suggested.isEmpty()) "Contacts" else "Others")
                        }
                        items(filtered.others, key = { "o:${it.contact.id}" }) { candidate ->
                            CandidateRow(candidate) {
                                if (candidate.mergePrompt != null) pendingMerge = candidate else link(candidate)
                            }
                        }
                    }
                    // A fixed trailing spacer keeps the last row clear of the sheet's bottom edge.
                    item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
    // The dialog is drawn outside the sheet and shows while pendingMerge is set. Cancel and an
    // outside tap only clear it, and Merge links through the shared helper. orEmpty satisfies the
    // nullable type even though only candidates with a prompt reach here.
    pendingMerge?.let { candidate ->
        AlertDialog(
            onDismissRequest = { pendingMerge = null },
            title = { Text("Merging Contact") },
            text = { Text(candidate.mergePrompt.orEmpty()) },
            confirmButton = {
                TextButton(
                    onClick = { link(candidate) },
                ) { Text("Merge") }
            },
            dismissButton = {
                TextButton(onClick = { pendingMerge = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Section headers use the primary color and extra top padding to separate them from the candidate
 * rows.
 */
@Composable
private fun PickerSectionHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun CandidateRow(candidate: LinkCandidate, onClick: () -> Unit) {
    // The subtitle joins the protocol name and the caption with " · ". A null caption is dropped
    // by listOfNotNull, leaving the protocol name alone with no separator.
    val summary = listOfNotNull(candidate.contact.protocol.label, candidate.caption)
        .joinToString(" · ")
    ContactSummaryRow(
        contact = candidate.contact,
        primary = candidate.contact.displayName,
        secondary = summary,
        onClick = onClick,
    )
}
