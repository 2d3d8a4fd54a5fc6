/*
 * Draws the "Paths" block of a contact's card. A three-way segmented switch chooses between a
 * route-flow Sankey diagram, a list of past traceroutes and a hop-count chart, and
 * protocol-specific trace actions sit below it. Every input is fixed when the object is built, and
 * `invoke` is then called from inside a composable. It reads the `State` holders on each
 * composition, so a change to any of them recomposes the block. It writes only into the
 * `MutableState` flags (tab choice, selected traceroute, sheet and picker visibility) and calls
 * the Meshtastic trace callback; whoever owns those flags reacts by showing sheets or dialogs.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import chat.ramble.android.ui.component.PathSankey
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.HopDistributionBucket
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.relay.PathFlow

/**
 * `displayTraceroutes` and `contact` are plain values, so the block only sees new ones when a new
 * instance is built. All other inputs are state holders that are read live. Of the mutable
 * holders, `pendingTraceroute` is only read here, and `showTracerouteHopPicker` is only ever set
 * to true here.
 */
internal class PathsSectionContent(
    private val displayTraceroutes: List<ChatItem.Traceroute>,
    private val contact: Contact,
    private val startMeshtasticTraceroute: (hopLimit: Int) -> Unit,
    private val pathTabChoice: MutableState<Int?>,
    private val pathFlow: State<PathFlow>,
    private val hopDistribution: State<List<HopDistributionBucket>>,
    private val selfContact: State<Contact?>,
    private val pathFlowStartsTracing: MutableState<Boolean>,
    private val showPathFlowSheet: MutableState<Boolean>,
    private val contacts: State<List<Contact>>,
    private val selectedTraceroute: MutableState<ChatItem.Traceroute?>,
    private val isConnected: State<Boolean>,
    private val pendingTraceroute: MutableState<ChatItem.Traceroute?>,
    private val showTracerouteHopPicker: MutableState<Boolean>,
) {
    /**
     * `invoke` lets a card call an instance like a function, as `section(this)`, from its column
     * scope. The Compose compiler handles it like any other composable function.
     */
    @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
                // Everything in the section sits in one column with 16dp of inner padding.
                Column(modifier = androidx.compose.ui.Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Paths", style = MaterialTheme.typography.titleSmall)
                        // The weighted spacer takes up whatever row width the title leaves over.
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(8.dp))

                    // Auto-pick the first tab that has data until the user
                    // picks one. Order = Sankey, Traceroutes, Hops.
                    val tab = pathTabChoice.value ?: when {
                        // Example: with an empty flow, two traceroutes and some hop buckets, `tab`
                        // comes out as 1. Once the user taps a button, `pathTabChoice` holds that
                        // index and the auto-pick no longer runs, even if that tab later has no
                        // data. When all three sources are empty the result is 0, which shows the
                        // routes "none observed" message.
                        !pathFlow.value.isEmpty() -> 0
                        displayTraceroutes.isNotEmpty() -> 1
                        hopDistribution.value.isNotEmpty() -> 2
                        else -> 0
                    }

                    // Each button passes `count = 3` and an index equal to the tab number tested
                    // by `when (tab)` below. Adding or moving a tab means changing every
                    // `itemShape` call and that branch together.
                    SingleChoiceSegmentedButtonRow(
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    ) {
                        SegmentedButton(
                            selected = tab == 0,
                            onClick = { pathTabChoice.value = 0 },
                            enabled = true,
                            shape = SegmentedButtonDefaults.itemShape(
                                index = 0, count = 3,
                            ),
                            label = {
                                Text(
                                    when (contact.protocol) {
                                        // Only the label changes for APRS contacts; the content of
                                        // tab 0 is the same Sankey for every protocol.
                                        NodeProtocol.APRS -> "Digipeaters"
                                        else -> "Routes"
                                    },
                                )
                            },
                        )
                        SegmentedButton(
                            selected = tab == 1,
                            onClick = { pathTabChoice.value = 1 },
                            enabled = true,
                            shape = SegmentedButtonDefaults.itemShape(
                                index = 1, count = 3,
                            ),
                            label = { Text("Traceroutes") },
                        )
                        SegmentedButton(
                            selected = tab == 2,
                            onClick = { pathTabChoice.value = 2 },
                            enabled = true,
                            shape = SegmentedButtonDefaults.itemShape(
                                index = 2, count = 3,
                            ),
                            label = { Text("Hops") },
                        )
                    }
                    Spacer(Modifier.height(12.dp))

                    // Only 0 and 1 are matched exactly, and any other value falls into the
                    // hop-chart branch.
                    when (tab) {
                        0 -> {
                            val flow = pathFlow.value
                            if (flow.isEmpty()) {
                                val msg = when (contact.protocol) {
                                    // The empty-state hint depends on the protocol: flooding for
                                    // MeshCore, passive hearing for APRS, and a traceroute prompt
                                    // for everything else.
                                    NodeProtocol.MESHCORE -> "None observed yet — sends flood"
                                    NodeProtocol.APRS -> "None observed yet — routes fill in as this station is heard"
                                    else -> "None observed yet — run a traceroute"
                                }
                                Text(
                                    msg,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface
                                        .copy(alpha = 0.5f),
                                )
                            } else {
                                // Box so the expand badge can sit over the
                                // diagram's top-end corner; tapping the
                                // diagram opens the full-screen flow sheet.
                                Box(contentAlignment = Alignment.TopStart) {
                                    // `onHopTap` ignores which hop was tapped and always opens the
                                    // full flow sheet in viewing mode. It clears
                                    // `pathFlowStartsTracing` first so that an earlier press of
                                    // the repeater-trace button, which sets it to true, does not
                                    // carry over.
                                    PathSankey(
                                        flow = flow,
                                        contactLabel = contact.avatarLabel,
                                        localLabel = "You",
                                        onClick = {
                                            pathFlowStartsTracing.value = false
                                            showPathFlowSheet.value = true
                                        },
                                        localAvatar = selfContact.value,
                                        contactAvatar = contact,
                                    )
                                    // Expand badge in the top-end corner.
                                    Icon(
                                        Icons.Filled.OpenInFull,
                                        contentDescription = "Expand routes",
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = androidx.compose.ui.Modifier
                                            .align(Alignment.TopEnd)
                                            .clip(CircleShape)
                                            .background(
                                                MaterialTheme.colorScheme.surface
                                                    .copy(alpha = 0.7f),
                                            )
                                            .padding(6.dp)
                                            .size(12.dp),
                                    )
                                }
                            }
                        }
                        1 -> {
                            // The traceroute list is shown in full with no limit, so its length
                            // follows whatever the caller put in `displayTraceroutes`.
                            if (displayTraceroutes.isEmpty()) {
                                Text(
                                    "No traceroutes yet",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface
                                        .copy(alpha = 0.5f),
                                )
                            } else {
                                Column {
                                    // Tapping a row only stores that traceroute in
                                    // `selectedTraceroute`; showing its detail is left to whoever
                                    // observes that holder. `isDb` is true only for MeshCore
                                    // contacts.
                                    displayTraceroutes.forEach { tr ->
                                        TracerouteListRow(
                                            traceroute = tr,
                                            contacts = contacts.value,
                                            isDb = contact.protocol == NodeProtocol.MESHCORE,
                                            onClick = { selectedTraceroute.value = tr },
                                        )
                                    }
                                }
                            }
                        }
                        else -> {
                            // An empty bucket list shows a hint instead of the chart, so
                            // `HopDistributionChart` is always given at least one bucket.
                            if (hopDistribution.value.isEmpty()) {
                                Text(
                                    "No hop counts yet",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface
                                        .copy(alpha = 0.5f),
                                )
                            } else {
                                // The chart gets the contact's protocol along with the buckets, so
                                // it can draw them differently per protocol.
                                HopDistributionChart(
                                    buckets = hopDistribution.value,
                                    protocol = contact.protocol,
                                )
                            }
                        }
                    }

                    // Repeater on-device trace button (MeshCore only).
                    if (contact.protocol == NodeProtocol.MESHCORE &&
                        contact.role == ContactRole.REPEATER &&
                        !pathFlow.value.isEmpty()
                    ) {
                        // This button appears only for a MeshCore contact whose role is `REPEATER`
                        // and that already has a non-empty flow. It stays visible but disabled
                        // while disconnected, because `enabled` follows `isConnected`.
                        Spacer(Modifier.height(12.dp))
                        // Opens the same flow sheet as the diagram tap, but sets
                        // `pathFlowStartsTracing` to true first so the sheet starts in tracing
                        // mode.
                        OutlinedButton(
                            onClick = {
                                pathFlowStartsTracing.value = true
                                showPathFlowSheet.value = true
                            },
                            enabled = isConnected.value,
                        ) {
                            Text("Trace repeater on-device")
                        }
                    }
                    // Meshtastic active re-trace. Tap starts a traceroute
                    // with a hop limit of 7; long press opens a hop picker.
                    if (contact.protocol == NodeProtocol.MESHTASTIC) {
                        Spacer(Modifier.height(12.dp))
                        // Tracing is allowed only while connected and while no traceroute is
                        // pending. Because `combinedClickable` takes `enabled = canTrace`, both
                        // the tap and the long press are blocked while a trace is in flight, so a
                        // second trace cannot be started over a pending one.
                        val canTrace = pendingTraceroute.value == null && isConnected.value
                        // This colour is used as the icon tint and the label colour, not as a
                        // fill. When disabled it drops to 0.38 alpha, the same alpha the border
                        // uses, so the whole control dims together.
                        val traceBg = MaterialTheme.colorScheme.primary
                            .copy(alpha = if (canTrace) 1f else 0.38f)
                        // The button is built from a `Box` with `combinedClickable` so it can
                        // react to both a tap and a long press. `RoundedCornerShape(50)` is a
                        // percentage, so the ends are fully round: at the 40dp minimum height the
                        // corner radius is 20dp.
                        Box(
                            modifier = androidx.compose.ui.Modifier
                                .heightIn(min = 40.dp)
                                .clip(RoundedCornerShape(50))
                                .border(
                                    width = 1.dp,
                                    color = MaterialTheme.colorScheme.outline
                                        .copy(alpha = if (canTrace) 1f else 0.38f),
                                    shape = RoundedCornerShape(50),
                                )
                                .combinedClickable(
                                    enabled = canTrace,
                                    onLongClick = { showTracerouteHopPicker.value = true },
                                    onClick = {
                                        startMeshtasticTraceroute(7)
                                    },
                                )
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The icon has a null content description because the "Trace" text
                                // beside it already names the action.
                                Icon(
                                    Icons.Default.AltRoute,
                                    contentDescription = null,
                                    modifier = androidx.compose.ui.Modifier.size(18.dp),
                                    tint = traceBg,
                                )
                                // A 4dp gap separates the icon from the label inside the pill.
                                Spacer(Modifier.width(4.dp))
                                // The label shares `traceBg` with the icon, so both follow the
                                // enabled and disabled alpha.
                                Text(
                                    "Trace",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = traceBg,
                                )
                            }
                        }
                    }

                }
    }
}
