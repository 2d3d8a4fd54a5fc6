/*
 * Renders the body of a bottom sheet for one contact path candidate. It shows a header with
 * direction, hop chain and subtitle, one row per hop, an optional return-leg selector, the latest
 * test result, and the test and save actions. All UI state is hoisted: the caller passes
 * MutableState holders (hopPicks, ambiguousIndex, widthPickHop, returnChoice) that this composable
 * writes on taps, and isConnected gates every action. Network work goes only through
 * ContactDetailViewModel.testPath and saveAsOutbound, keyed by candidateId. The hop rows rely on
 * widthHops, resolutions and hopPicks sharing one index per hop.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact
import chat.ramble.domain.relay.ContactPathCandidate
import chat.ramble.domain.relay.MeshCoreHopResolution
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathOrigin
import chat.ramble.domain.relay.ReturnLegChoice
import chat.ramble.domain.relay.WidthHop
import chat.ramble.domain.relay.meshCorePathHashLabel
import chat.ramble.viewmodel.ContactDetailViewModel
import chat.ramble.viewmodel.PathTestStatus

// Body of the path test bottom sheet: hops, return leg choice, test status and actions.
@Composable
internal fun PathTestSheetContent(
    candidate: ContactPathCandidate?,
    status: PathTestStatus?,
    relativeTime: (Long) -> String,
    widthHops: List<WidthHop>,
    returnOptions: List<ReturnLegChoice>,
    vm: ContactDetailViewModel,
    candidateId: String,
    resolutions: List<MeshCoreHopResolution>,
    hopPicks: MutableState<Map<Int, String>>,
    ambiguousIndex: MutableState<Int?>,
    onNavigateToContactDetail: ((String) -> Unit)?,
    widthPickHop: MutableState<Int?>,
    returnChoice: MutableState<ReturnLegChoice?>,
    isConnected: State<Boolean>,
    resolvedHopsAtWidth: List<String>?,
    contact: Contact?,
) {
    // The whole sheet scrolls vertically so a long hop list plus the status and buttons stay
    // reachable; only the start, end and bottom are padded.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // A null candidate shows the "no longer listed" notice and stops there, since every later
        // section dereferences candidate.
        if (candidate == null) {
            Text(
                "This path is no longer listed.", color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // return@Column leaves only the Column's content lambda, so nothing below is emitted;
            // the function itself still returns normally.
            return@Column
        }
        Text(
            if (candidate.direction == PathDirection.INBOUND) "Inbound Path" else "Outbound Path",
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(4.dp))
        // displayHops drive both this hex chain and the empty check under "Hops", while the rows
        // below iterate widthHops, a separate input.
        Text(
            pathHexChain(candidate.displayHops),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            pathCandidateSubtitle(candidate, status, relativeTime),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Only inbound candidates get the roundtrip explanation; outbound ones show no extra note.
        if (candidate.direction == PathDirection.INBOUND) {
            Spacer(Modifier.height(4.dp))
            Text(
                "Testing an inbound path traces its reverse outbound and returns over " +
                    "this route — one roundtrip that checks both directions.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(16.dp))

        Text("Hops", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        // An empty displayHops is shown as a direct link, and the widthHops loop is skipped even
        // if widthHops has entries.
        if (candidate.displayHops.isEmpty()) {
            Text(
                "Direct — no repeaters between you.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Each hop takes one of four row forms in priority order: an already resolved hex,
            // then the user's pick from hopPicks at the same index, then an unpinned hop with
            // matching repeaters, then an error line when nothing matches. picked is computed
            // first so the pick branch is reached only when resolvedHex is null.
            widthHops.forEachIndexed { index, hop ->
                val picked = hop.resolvedHex ?: hopPicks.value[index]
                when {
                    hop.resolvedHex != null -> {
                        // The branch condition has just checked resolvedHex non-null, which is
                        // what the !! relies on.
                        val hex = hop.resolvedHex!!
                        // label starts as the hash label of the hex and ends up as the subtitle.
                        // The bracketed title uses best.label only when resolution, best and
                        // best.label all exist. Example: with no resolution at this index, the
                        // title is "[" + hash label + "]" and the subtitle is the plain hash
                        // label.
                        var label = meshCorePathHashLabel(hex)
                        // resolutions is read by the same index as widthHops; getOrNull treats
                        // hops beyond its length as having no resolution.
                        val resolution = resolutions.getOrNull(index)
                        val resolvedContact = resolution?.bestContact
                        val best = resolution?.best
                        val display = "[" + (
                            if (resolution == null || best == null || best.label == null) {
                                label
                            } else {
                                best.label
                            }
                            ) + "]"
                        // When both flags are set, ambiguity wins over no-known-repeater because
                        // the when checks it first.
                        if (resolution != null) {
                            label = when {
                                resolution.isAmbiguous ->
                                    "$label · or ${resolution.alternativeLabels}"
                                resolution.hasNoKnownRepeater ->
                                    "$label — no known repeater"
                                else -> label
                            }
                        }
                        val contactId = resolvedContact?.id
                        // An ambiguous hop opens the chooser by writing its index into
                        // ambiguousIndex, even if a best contact exists. Otherwise a resolved
                        // contact navigates to its detail, but only when a navigation callback was
                        // given. Else the row is not clickable.
                        val onHopTap: (() -> Unit)? = when {
                            resolution != null && resolution.isAmbiguous -> {
                                { ambiguousIndex.value = index }
                            }
                            contactId != null && onNavigateToContactDetail != null -> {
                                { onNavigateToContactDetail(contactId) }
                            }
                            else -> null
                        }
                        // The "?" trailing marker flags hops without a resolved contact. A title
                        // is passed only when both a contact and a resolution exist, and it can
                        // still be null if best is null.
                        ContactSummaryRow(
                            contact = resolvedContact,
                            primary = display,
                            secondary = label,
                            onClick = onHopTap,
                            trailingLabel =
                                if (resolvedContact == null) "?" else null,
                            ambiguityDetail =
                                if (resolvedContact != null && resolution != null) {
                                    resolution.best?.title
                                } else {
                                    null
                                },
                        )
                    }
                    // A pick is a hex prefix. The first option whose lowercased hexUserId starts
                    // with it supplies the contact, so the comparison matches picks stored in
                    // lowercase. Example: pick "a3" and hexUserId "A3F0…" gives "a3f0…", which
                    // matches, and the row shows "[A3]". With no match the row shows a null
                    // contact. Tapping writes the index into widthPickHop to reopen the picker.
                    picked != null -> {
                        val pickedContact = hop.options
                            .firstOrNull { candidateItem ->
                                candidateItem.contact?.hexUserId
                                    ?.lowercase()?.startsWith(picked) == true
                            }
                            ?.contact
                        ContactSummaryRow(
                            contact = pickedContact,
                            primary = "[${picked.uppercase()}]",
                            secondary = "${picked.uppercase()} · your pick — tap to change",
                            onClick = { widthPickHop.value = index },
                        )
                    }
                    // The "→?" after knownHex marks that only this prefix is known. Tapping opens
                    // the same picker as a pinned pick.
                    hop.options.isNotEmpty() -> {
                        // Unpinned hop: several repeaters match at this
                        // precision — tap to choose among them.
                        ContactSummaryRow(
                            contact = null,
                            primary = "[${hop.knownHex.uppercase()}→?]",
                            secondary =
                                "${hop.options.size} repeaters match at this precision — " +
                                    "tap to choose",
                            onClick = { widthPickHop.value = index },
                            trailingLabel = "?",
                        )
                    }
                    else -> {
                        // Unpinned and no known repeater matches at this precision.
                        Text(
                            "No known repeater matches [${hop.knownHex.uppercase()}] at this precision.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // The selector appears only with more than one return option. With zero or one there is
        // nothing to choose, and the test button picks the leg itself.
        if (returnOptions.size > 1) {
            Spacer(Modifier.height(16.dp))
            Text("Return Leg", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            // With no stored choice the first option is shown selected, but returnChoice stays
            // null until a segment is tapped. The test button resolves the same default, so the
            // display and the action agree.
            val choice = returnChoice.value ?: returnOptions.first()
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                returnOptions.forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = option == choice,
                        onClick = { returnChoice.value = option },
                        shape = SegmentedButtonDefaults.itemShape(
                            index, returnOptions.size,
                        ),
                    ) {
                        // Segment labels are the enum constant names as they stand.
                        Text(option.name)
                    }
                }
            }
            Text(
                "The known inbound route's direction is proven by the traffic " +
                    "that recorded it; reversing the outbound leg tests that " +
                    "direction cold.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Only Confirmed and TimedOut produce a result line here. Testing is shown instead by the
        // spinner that replaces the action row.
        when (status) {
            is PathTestStatus.Confirmed -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.CheckCircle, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(6.dp))
                    // The " · saved as outbound" suffix is added only when the confirmed result
                    // was already saved.
                    Text(
                        "Confirmed · ${formatSeconds(status.roundTripMs)}s roundtrip" +
                            if (status.savedAsOutbound) " · saved as outbound" else "",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Saving is offered after a confirmed test only if the path was not saved yet and
                // the candidate is not already current. The button is disabled while disconnected.
                if (!status.savedAsOutbound && candidate.isCurrent.not()) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { vm.saveAsOutbound(candidateId) },
                        enabled = isConnected.value,
                    ) { Text("Save as Outbound") }
                }
            }
            is PathTestStatus.TimedOut -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.Warning, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "No reply — the path may not work in this direction right now.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            else -> Unit
        }
        Spacer(Modifier.height(8.dp))
        // While testing, the spinner replaces the whole action row, so neither test nor save can
        // be triggered again until the status changes.
        if (status is PathTestStatus.Testing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Testing…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The hop list is read once per composition. A null list disables the button, and
                // the click handler repeats the null check before calling testPath.
                val hops = resolvedHopsAtWidth
                Button(
                    onClick = {
                        if (hops != null) {
                            // The return leg comes from the stored choice, else the first option,
                            // else REVERSE_OF_OUTBOUND when returnOptions is empty.
                            val choice = returnChoice.value
                                ?: returnOptions.firstOrNull()
                                ?: ReturnLegChoice.REVERSE_OF_OUTBOUND
                            vm.testPath(candidateId, choice, hops)
                        }
                    },
                    enabled = isConnected.value && hops != null,
                ) {
                    // RelayEnv.isTypedContact(contact) changes only the button wording, not what
                    // the click does.
                    Text(if (RelayEnv.isTypedContact(contact)) "Test this path" else "Test path")
                }
                // A second save route: with no test status yet, a trace-confirmed path that is not
                // current can be saved without retesting. Once a Confirmed status exists, this
                // button is hidden and the save button under the result takes over.
                if (status == null &&
                    candidate.origin == PathOrigin.TRACE_CONFIRMED &&
                    candidate.isCurrent.not()
                ) {
                    OutlinedButton(
                        onClick = { vm.saveAsOutbound(candidateId) },
                        enabled = isConnected.value,
                    ) { Text("Save as Outbound") }
                }
            }
            // Explains why the buttons are disabled when no node is connected. It appears only
            // outside the testing state.
            if (!isConnected.value) {
                Text(
                    "Connect a node on this network to test.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
