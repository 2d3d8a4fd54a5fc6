/*
 * Shows a bottom sheet for one route candidate, plus two dialogs: one to pick a hop's full
 * identity and one to show an ambiguous hop. The candidate is found by id in the view model's path
 * state, and its test status, return options and hop resolutions are looked up under the same id.
 * Local Compose state keeps the chosen return leg and the per-hop identity picks, which are keyed
 * by hop index. It also tracks which dialog is open. When every hop is resolved, the sheet content
 * gets a full hex list; the helpers below build the hex chain, subtitle and RTT text the sheet
 * displays.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.domain.model.Contact
import chat.ramble.domain.relay.ContactPathCandidate
import chat.ramble.domain.relay.PathOrigin
import chat.ramble.domain.relay.ReturnLegChoice
import chat.ramble.domain.relay.likelihoodLabel
import chat.ramble.domain.relay.resolveHopsAtWidth
import chat.ramble.viewmodel.ContactDetailViewModel
import chat.ramble.viewmodel.PathTestStatus
import java.util.Locale

/**
 * Bottom sheet for reviewing and testing one route candidate, plus the dialogs for picking a
 * hop's full identity and for inspecting an ambiguous hop. All state comes from
 * [ContactDetailViewModel]; this composable only renders it and forwards the taps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactPathTestSheet(vm: ContactDetailViewModel, candidateId: String, contact: Contact, relativeTime: (Long) -> String, onDismiss: () -> Unit, onSelect: ((String) -> Unit)? = null) {
    val state by vm.pathSectionState.collectAsStateWithLifecycle()
    val isConnectedState = vm.isConnected.collectAsStateWithLifecycle()

    // Searches inbound, then outbound, then suggestions, and the first id match wins; if no list
    // holds the id, the candidate is null and is passed on as null.
    val candidate = (state.inbound + state.outbound + state.suggestions)
        .firstOrNull { it.id == candidateId }
    val status = state.testStatusByCandidateId[candidateId]
    val returnOptions = state.returnOptionsByCandidateId[candidateId].orEmpty()
    val resolutions = state.resolutionsByCandidateId[candidateId].orEmpty()

    // Keyed on candidateId, so switching to another candidate drops the chosen return leg and any
    // hop picks made for the previous one.
    val selectedReturn = remember(candidateId) { mutableStateOf<ReturnLegChoice?>(null) }
    val ambiguousIndexState = remember { mutableStateOf<Int?>(null) }
    var ambiguousIndex by ambiguousIndexState
    val hopPicksState = remember(candidateId) { mutableStateOf(emptyMap<Int, String>()) }
    var hopPicks by hopPicksState
    val widthPickHopState = remember { mutableStateOf<Int?>(null) }
    var widthPickHop by widthPickHopState

    // The trace width is fixed at 2 bytes, so a picked identity is cut to 2 × 2 = 4 hex
    // characters.
    val effectiveWidth = 2
    // Recomputed only when the candidate or its resolutions change, not on every recomposition.
    val widthHops = remember(candidate, resolutions) {
        candidate?.let { resolveHopsAtWidth(it.displayHops, effectiveWidth, resolutions) }.orEmpty()
    }
    // Every hop's full hex, or null while any hop still needs a pick.
    val resolvedHexes: List<String>? = run {
        // A hop's own resolvedHex takes priority over a user pick at the same index. If any hop
        // has neither, the whole run returns null. For example, with three hops where hop 1 is
        // unresolved and unpicked, the result is null. A candidate with no hops gives an empty
        // list, not null.
        widthHops.mapIndexed { i, wh -> wh.resolvedHex ?: hopPicks[i] ?: return@run null }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        PathTestSheetContent(candidate, status, relativeTime, widthHops, returnOptions, vm, candidateId, resolutions, hopPicksState, ambiguousIndexState, onSelect, widthPickHopState, selectedReturn, isConnectedState, resolvedHexes, contact)
    }

    // The dialog is shown only while widthPickHop holds an index; an index outside widthHops shows
    // nothing.
    widthPickHop?.let { index ->
        val wh = widthHops.getOrNull(index)
        if (wh != null) {
            AlertDialog(
                onDismissRequest = { widthPickHop = null },
                confirmButton = { TextButton(onClick = { widthPickHop = null }) { Text("Cancel") } },
                title = { Text("Pick hop identity") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "The hop was observed as [${wh.knownHex.uppercase(Locale.ROOT)}]; a $effectiveWidth-byte trace needs its full identity. Likeliest first.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        for (option in wh.options) {
                            val optionContact = option.contact
                            val name = optionContact?.displayName ?: "[${option.label}]"
                            val detail = optionContact?.let { "!${it.hexUserId} · ${likelihoodLabel(option.probability)}" }
                                ?: likelihoodLabel(option.probability)
                            // Tapping an option that has no contact does nothing, and the dialog
                            // stays open. With a contact whose hexUserId is "A1B2C3D4", "a1b2" is
                            // stored for this hop index and the dialog closes.
                            ContactSummaryRow(optionContact, name, detail, onClick = {
                                optionContact?.hexUserId?.lowercase(Locale.ROOT)?.let { hex ->
                                    hopPicks = hopPicks + (index to hex.take(effectiveWidth * 2))
                                    widthPickHop = null
                                }
                            })
                        }
                    }
                },
            )
        }
    }

    // Opened through the callback passed into the sheet content; an index with no matching
    // resolution shows no dialog.
    ambiguousIndex?.let { index ->
        val resolution = resolutions.getOrNull(index)
        if (resolution != null) {
            AlertDialog(
                onDismissRequest = { ambiguousIndex = null },
                confirmButton = { TextButton(onClick = { ambiguousIndex = null }) { Text("Close") } },
                title = { Text("Ambiguous hop") },
                text = { AmbiguousHopDetails(resolution, onSelect) },
            )
        }
    }
}

/** Copyable uppercase hex chain for a path's display hops ("A1 → FF9E"), or "direct". */
internal fun pathHexChain(hops: List<String>): String =
    if (hops.isEmpty()) "direct"
    else hops.joinToString(separator = " → ") { it.uppercase() }

/** The secondary-line reason text for [cand] and, when known, its test status. */
internal fun pathCandidateSubtitle(
    cand: ContactPathCandidate,
    status: PathTestStatus?,
    relativeTime: (Long) -> String,
): String {
    // Collects the origin-specific phrases first and the test-status phrase last; they are joined
    // later into one line.
    val base = buildList {
        when (cand.origin) {
            PathOrigin.SAVED -> add("Saved on device")
            PathOrigin.OBSERVED -> {
                // With observationCount 3 and a last-seen time, this reads "Seen 3×, 5m ago" (the
                // time text comes from relativeTime). Without a last-seen time it is just "Seen
                // 3×". A trace confirmation adds a second phrase.
                add("Seen ${cand.observationCount}×${cand.lastSeenMs?.let { ", ${relativeTime(it)}" }.orEmpty()}")
                cand.lastConfirmedMs?.let { add("trace-confirmed ${relativeTime(it)}") }
            }
            PathOrigin.TRACE_CONFIRMED -> {
                add(buildString {
                    // When lastConfirmedMs is null this falls back to plain "Confirmed". A best
                    // RTT is appended using formatSeconds, which truncates: 2468 ms gives "2.4".
                    append(cand.lastConfirmedMs?.let { "Confirmed ${relativeTime(it)}" } ?: "Confirmed")
                    cand.bestRoundTripMs?.let { append(" · ${formatSeconds(it)}s RTT") }
                })
            }
            PathOrigin.SUGGESTED_REVERSED_INBOUND -> {
                add("Untested — reverse of inbound")
                directionSupportLabel(cand)?.let { add(it) }
            }
            PathOrigin.SUGGESTED_GRAPH -> add("Untested — from observed links")
            PathOrigin.SUGGESTED_BETTER -> {
                add("Possibly better than saved — untested")
                directionSupportLabel(cand)?.let { add(it) }
            }
        }
        // A null status adds nothing, so untested candidates show only their origin text.
        when (status) {
            is PathTestStatus.Testing -> add("Testing…")
            is PathTestStatus.Confirmed -> add(
                "Test OK · ${formatSeconds(status.roundTripMs)}s" +
                    if (status.savedAsOutbound) " · saved as outbound" else "",
            )
            is PathTestStatus.TimedOut -> add("No reply")
            null -> Unit
        }
    }
    // For example, a saved candidate under test yields "Saved on device · Testing…".
    return base.joinToString(separator = " · ")
}

/** "direction seen N×"/"direction unverified" for [cand], or null when unknown. */
private fun directionSupportLabel(cand: ContactPathCandidate): String? {
    // A null directionSupport means no label is added. A value of zero or below reads "direction
    // unverified", and 4 reads "direction seen 4×".
    val direction = cand.directionSupport ?: return null
    return if (direction > 0) "direction seen ${direction}×" else "direction unverified"
}

/** Formats a RTT in ms as seconds truncated to one decimal place ("2.4"). */
internal fun formatSeconds(ms: Long): String =
    ((ms / 1000.0 * 10).toLong() / 10.0).toString()
