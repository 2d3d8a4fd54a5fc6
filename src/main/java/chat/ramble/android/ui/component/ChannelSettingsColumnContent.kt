/*
 * Renders the body of a channel settings sheet: a fixed title above a scrolling list of sections.
 * Which sections appear depends on whether the conversation is a DM and on the connected node's
 * protocol. The class holds every value and callback as constructor parameters, and its
 * ColumnScope invoke operator lays them out. Picks are reported through the callbacks. The two
 * MutableState flags, addingRegion and confirmingRemove, are shared with whoever builds the class;
 * this code only ever sets them to true and never clears them.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.aprs.AprsPath

// Body of ChannelSettingsSheet's bottom sheet.
@Suppress("LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth", "ktlint:standard:backing-property-naming")
internal class ChannelSettingsColumnContent(
    private val isDm: Boolean,
    private val effectiveRegion: String?,
    private val regions: List<String>,
    private val nodeDefaultRegion: String?,
    private val nodeDefaultKnown: Boolean,
    private val supportsUnscoped: Boolean,
    private val canDiscoverRegions: Boolean,
    private val onPickRegion: (String) -> Unit,
    private val onDiscoverRegions: () -> Unit,
    private val nodeProtocol: NodeProtocol?,
    private val hopLimit: Int?,
    private val nodeHopLimit: Int?,
    private val hopOptions: List<Int>,
    private val onPickHopLimit: (Int) -> Unit,
    private val aprsPath: AprsPath,
    private val onPickAprsPath: (AprsPath) -> Unit,
    private val notificationLevel: ChannelNotificationLevel,
    private val onPickNotificationLevel: (ChannelNotificationLevel) -> Unit,
    private val channelMode: ChannelMode,
    private val onSetChannelMode: (ChannelMode) -> Unit,
    private val environmentRadiusOptionsKm: List<Int>,
    private val environmentRadiusKm: Int?,
    private val onPickEnvironmentRadius: (Int) -> Unit,
    private val channelName: String,
    private val channelKeyText: String?,
    private val cacheWhileDisconnected: Boolean?,
    private val cacheWhileDisconnectedEnabled: Boolean,
    private val showCacheHint: Boolean,
    private val onSetCacheWhileDisconnected: (Boolean?) -> Unit,
    private val canRemoveChannel: Boolean,
    private val addingRegion: MutableState<Boolean>,
    private val aprsNoGate: Boolean,
    private val onSetAprsNoGate: (Boolean) -> Unit,
    private val confirmingRemove: MutableState<Boolean>,
) {

    // Because it is an operator extension on ColumnScope, an instance is called like a composable
    // from inside a ColumnScope. Everything it shows comes from the constructor values, so the
    // caller must build a new instance to show changed settings.
    @Composable
    operator fun ColumnScope.invoke() {
        // The inner scrolling column uses weight(1f, fill = false). It takes no more than the
        // height left after the title, but it can be shorter when the settings are few. The 24 dp
        // bottom padding sits below both.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The same flag that picks this title also picks the DM-only branch below, so a DM
            // shows "DM Region" and nothing but the region panel.
            Text(
                text = if (isDm) "DM Region" else "Channel Settings",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleMedium,
            )

            // Scroll the settings below the title; the title stays fixed.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A DM gets a region-only panel, not the channel settings.
                if (isDm) {
                    // Only the DM panel passes a footer; the MeshCore channel branch uses the same
                    // section without one. The add-region lambda is wrapped in remember so the
                    // same instance is kept across recompositions, and all it does is set
                    // addingRegion to true.
                    RegionSection(
                        currentRegion = effectiveRegion,
                        regions = regions,
                        nodeDefaultRegion = nodeDefaultRegion,
                        nodeDefaultKnown = nodeDefaultKnown,
                        supportsUnscoped = supportsUnscoped,
                        canDiscover = canDiscoverRegions,
                        onPickRegion = onPickRegion,
                        onAddRegion = remember { { addingRegion.value = true } },
                        onDiscover = onDiscoverRegions,
                        footer =
                            "Only repeaters allowing flood with this region will repeat a DM tagged with it. " +
                                "A DM is tagged only when it floods: one sent along a saved path carries no region.",
                    )
                } else {
                    // Only the connected node's protocol's send settings are shown; with no node, a hint instead.
                    when (nodeProtocol) {
                        // The hop-limit section gets both the channel's hopLimit and the node's
                        // nodeHopLimit, and either may be null. It picks only from hopOptions.
                        NodeProtocol.MESHTASTIC ->
                            HopLimitSection(hopLimit, nodeHopLimit, hopOptions, onPickHopLimit)
                        // This is the same region section a DM gets, wired to the same region
                        // values and callbacks, but with no footer text.
                        NodeProtocol.MESHCORE ->
                            RegionSection(
                                currentRegion = effectiveRegion,
                                regions = regions,
                                nodeDefaultRegion = nodeDefaultRegion,
                                nodeDefaultKnown = nodeDefaultKnown,
                                supportsUnscoped = supportsUnscoped,
                                canDiscover = canDiscoverRegions,
                                onPickRegion = onPickRegion,
                                onAddRegion = remember { { addingRegion.value = true } },
                                onDiscover = onDiscoverRegions,
                            )
                        // This branch shows a path section and then the NOGATE row. The APRS check
                        // further down also hides the mode section for these channels.
                        NodeProtocol.APRS -> {
                            // For APRS the only send setting is the path.
                            AprsPathSection(aprsPath, onPickAprsPath)
                            // Per-channel NOGATE: asks igates not to forward this channel's messages to the internet, keeping them on RF.
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // weight(1f) lets the label take the spare row width, which pushes
                                // the switch to the end of the row.
                                Text(
                                    "NOGATE",
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.weight(1f),
                                )
                                // The switch holds no state of its own. A toggle passes the new
                                // value to onSetAprsNoGate, and the switch only shows that value
                                // once the caller builds the content again with an updated
                                // aprsNoGate.
                                Switch(checked = aprsNoGate, onCheckedChange = onSetAprsNoGate)
                            }
                            // The footer sits directly under the NOGATE row. It shows whatever
                            // aprsNoGate is set to.
                            SectionFooter(
                                "Asks igates not to forward this channel's messages to the internet, so they stay on RF.",
                            )
                        }
                        else -> SectionFooter("Connect a node to configure send settings.")
                    }

                    // Per-channel notification level.
                    NotificationsSection(notificationLevel, onPickNotificationLevel)

                    // APRS channels have no mode choice.
                    if (nodeProtocol != NodeProtocol.APRS) {
                        // nodeProtocol can still be null here, since only APRS is excluded, so the
                        // mode section must handle the no-node case too.
                        ChannelModeSection(nodeProtocol, channelMode, onSetChannelMode)
                    }
                    // The radius row shows only for a telemetry channel with radius options to pick from.
                    if (channelMode == ChannelMode.TELEMETRY && environmentRadiusOptionsKm.isNotEmpty()) {
                        // This check looks at channelMode, not the protocol. An APRS channel
                        // already in TELEMETRY mode still gets the radius row, even though it has
                        // no mode section. For example, TELEMETRY with options [5, 10] shows the
                        // row, while TELEMETRY with an empty list hides it.
                        RadiusSection(environmentRadiusKm, environmentRadiusOptionsKm, onPickEnvironmentRadius)
                    }
                    // Every non-DM channel shows this section, with or without a node.
                    // cacheWhileDisconnected is nullable, and the callback also takes a nullable
                    // Boolean, so null travels through as a value of its own.
                    ChannelIdentitySection(
                        nodeProtocol = nodeProtocol,
                        channelName = channelName,
                        channelKeyText = channelKeyText,
                        cacheWhileDisconnected = cacheWhileDisconnected,
                        cacheWhileDisconnectedEnabled = cacheWhileDisconnectedEnabled,
                        showCacheHint = showCacheHint,
                        onSetCacheWhileDisconnected = onSetCacheWhileDisconnected,
                    )
                    // Tapping the row removes nothing. It only sets confirmingRemove to true and
                    // leaves any confirmation and removal to code that reads that flag.
                    if (canRemoveChannel) {
                        // The spacer sits inside the same check, so the gap only appears when the
                        // remove row is shown.
                        Spacer(modifier = Modifier.height(8.dp))
                        // clickable comes before padding in the chain, so the whole full-width
                        // row, padding included, takes the tap.
                        Text(
                            text = "Remove Channel",
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { confirmingRemove.value = true }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
