/*
 * Turns a traceroute into parallel lists of path labels and per-link SNR values, and renders such
 * a pair as a wrapping row of labels separated by coloured chevrons. Each builder starts with the
 * own node's short name, adds one label per hop through shortHopLabel, and ends with the resolved
 * endpoint label, so it always returns one more label than SNR. The outbound builder walks
 * routeHops forward and puts the target SNR on the last link. The return and inbound builders walk
 * hops in reverse and put the RX SNR on the first link. Both public return-path overloads delegate
 * to one private builder.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.ReturnPath
import chat.ramble.domain.model.RouteHop
import chat.ramble.domain.relay.shortContactLabel
import chat.ramble.domain.relay.shortHopLabel

/**
 * Renders alternating labels and direction chevrons for one branch of a traceroute. The chevron
 * after each label is coloured by the SNR at the same index.
 *
 * - [labels]: ordered labels, one per path element. Nothing is rendered for fewer than two labels.
 * - [chevronSnrs]: SNR for chevron `i`, drawn after `labels[i]`; `null` uses a dimmed colour.
 *   A chevron is only drawn where an entry exists.
 * - [direction]: [PathDirection.LEFT_TO_RIGHT] renders `›`, otherwise `‹`.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PathChevronRow(
    labels: List<String>,
    chevronSnrs: List<Float?>,
    direction: PathDirection,
    modifier: Modifier = Modifier,
) {
    // A single label has no link to draw, so an empty or one-element path renders nothing at all.
    if (labels.size < 2) return
    val ltr = direction == PathDirection.LEFT_TO_RIGHT
    val glyph = if (ltr) "›" else "‹"
    val labelColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
    val nullColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
    // Wrap when the path is too long for one line. FlowRow only wraps when given a constrained
    // width — the caller must give this a bounded width (e.g. fillMaxWidth()).
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Each label is emitted before its chevron, so chevron i sits between labels[i] and
        // labels[i+1]. With 3 labels and 2 SNRs the row reads label › label › label. An SNR list
        // as long as labels would draw a trailing chevron, and entries beyond the label count are
        // never drawn.
        labels.forEachIndexed { index, label ->
            Text(
                text = label,
                color = labelColor,
                style = MaterialTheme.typography.labelSmall,
            )
            if (index < chevronSnrs.size) {
                Text(
                    text = glyph,
                    color = colorForSnr(chevronSnrs[index], nullColor),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Branches are tested in order and the first match wins. An SNR of 2 dB matches the first
 * threshold, -3 or exactly -5 dB falls to the middle colour, and -6 dB reaches the last branch.
 */
private fun colorForSnr(snr: Float?, nullColor: Color): Color = when {
    snr == null -> nullColor
    snr >= 0f -> Color(0xFF4CAF50)   // green
    snr >= -5f -> Color(0xFFFFEB3B)  // yellow
    else -> Color(0xFFF44336)        // red
}

/**
 * Resolve an endpoint contact id to a short label: a saved contact's short label, the "unknown
 * repeater" label when one applies, or the part of the id after its last `:` prefixed with `!`.
 * A `null` id yields "unknown".
 */
private fun resolveEndpointLabel(contactId: String?, contacts: List<Contact>): String {
    if (contactId == null) return "unknown"
    // An exact id match against a saved contact takes precedence over both the repeater label and
    // the raw-id fallback.
    contacts.firstOrNull { it.id == contactId }?.let { return shortContactLabel(it) }
    // Tried only when no contact matches; if it also gives null, the text after the id's last ':'
    // is used, so "x:y:ab" becomes "!ab" and an id without ':' is kept whole.
    Contact.unknownRepeaterLabelOrNull(contactId)?.let { return it }
    // Fallback for an endpoint that matches no contact.
    return "!${contactId.substringAfterLast(":")}"
}

/**
 * Build the outbound segments: own node → route hops → `toContactId`. Each hop contributes its
 * own SNR; the final link carries the target SNR.
 */
fun buildOutboundSegments(
    traceroute: ChatItem.Traceroute,
    nodeShortName: String,
    contacts: List<Contact>,
    nodeProtocol: NodeProtocol,
    restrictToContactIds: Set<String>? = null,
): Pair<List<String>, List<Float?>> {
    val labels = mutableListOf<String>()
    val chevronSnrs = mutableListOf<Float?>()
    // The own node is always the first label, even with no hops; zero route hops give two labels
    // and the single target SNR.
    labels += nodeShortName
    // Each hop adds its label and its own SNR, so after the loop the lists hold n+1 labels and n
    // SNRs. The endpoint and targetSnr then make that n+2 and n+1: two hops give 4 labels and 3
    // chevrons.
    for (hop in traceroute.routeHops) {
        labels += shortHopLabel(hop.hexId, nodeProtocol, contacts, restrictToContactIds)
        chevronSnrs += hop.snrDb
    }
    labels += resolveEndpointLabel(traceroute.toContactId, contacts)
    chevronSnrs += traceroute.targetSnr
    return labels to chevronSnrs
}

/**
 * Build the return-path segments from the trace's route-back hops: own node → hops reversed →
 * `toContactId`. The first link carries the RX SNR, each following one the hop's own SNR.
 */
fun buildReturnSegments(
    traceroute: ChatItem.Traceroute,
    nodeShortName: String,
    contacts: List<Contact>,
    nodeProtocol: NodeProtocol,
    restrictToContactIds: Set<String>? = null,
): Pair<List<String>, List<Float?>> = buildReturnSegments(
    hops = traceroute.routeBackHops,
    rxSnr = traceroute.rxSnr,
    toContactId = traceroute.toContactId,
    nodeShortName = nodeShortName,
    contacts = contacts,
    nodeProtocol = nodeProtocol,
    restrictToContactIds = restrictToContactIds,
)

/**
 * Same result as the traceroute overload, but the hops and RX SNR come from a ReturnPath and the
 * endpoint id is passed separately.
 */
fun buildReturnSegments(
    returnPath: ReturnPath,
    toContactId: String?,
    nodeShortName: String,
    contacts: List<Contact>,
    nodeProtocol: NodeProtocol,
    restrictToContactIds: Set<String>? = null,
): Pair<List<String>, List<Float?>> = buildReturnSegments(
    hops = returnPath.hops,
    rxSnr = returnPath.rxSnr,
    toContactId = toContactId,
    nodeShortName = nodeShortName,
    contacts = contacts,
    nodeProtocol = nodeProtocol,
    restrictToContactIds = restrictToContactIds,
)

private fun buildReturnSegments(
    hops: List<RouteHop>,
    rxSnr: Float?,
    toContactId: String?,
    nodeShortName: String,
    contacts: List<Contact>,
    nodeProtocol: NodeProtocol,
    restrictToContactIds: Set<String>?,
): Pair<List<String>, List<Float?>> {
    val labels = mutableListOf<String>()
    val chevronSnrs = mutableListOf<Float?>()
    labels += nodeShortName
    // Added before any hop, so the RX SNR colours the first chevron, between the own node and the
    // last route-back hop.
    chevronSnrs += rxSnr
    // With hops [A, B] the labels become own, B, A, endpoint and the SNRs rx, B, A. asReversed
    // reads the list backwards as a view rather than building a reversed copy.
    for (hop in hops.asReversed()) {
        labels += shortHopLabel(hop.hexId, nodeProtocol, contacts, restrictToContactIds)
        chevronSnrs += hop.snrDb
    }
    // No SNR is added here because the RX SNR already filled the extra slot, which keeps labels
    // one longer than SNRs.
    labels += resolveEndpointLabel(toContactId, contacts)
    return labels to chevronSnrs
}

/**
 * Build the inbound segments: own node → route hops reversed → `fromContactId`. The first link
 * carries the RX SNR, each following one the hop's own SNR.
 */
fun buildInboundSegments(
    traceroute: ChatItem.Traceroute,
    nodeShortName: String,
    contacts: List<Contact>,
    nodeProtocol: NodeProtocol,
    restrictToContactIds: Set<String>? = null,
): Pair<List<String>, List<Float?>> {
    val labels = mutableListOf<String>()
    val chevronSnrs = mutableListOf<Float?>()
    labels += nodeShortName
    // Follows the return-path layout, but takes its hops from routeHops and ends at fromContactId
    // instead of toContactId.
    chevronSnrs += traceroute.rxSnr
    for (hop in traceroute.routeHops.asReversed()) {
        labels += shortHopLabel(hop.hexId, nodeProtocol, contacts, restrictToContactIds)
        chevronSnrs += hop.snrDb
    }
    labels += resolveEndpointLabel(traceroute.fromContactId, contacts)
    return labels to chevronSnrs
}
