/*
 * Renders the scrollable body of a network edit dialog as a function value that takes padding, so
 * it can be passed wherever a composable taking PaddingValues is expected, such as scaffold
 * content. Every editable value lives in a MutableState supplied by the caller, and this body both
 * reads and writes those objects, so edits survive recomposition and stay visible to the caller.
 * Identity and Radio content comes from identitySectionContent and radioSectionContent. A Public
 * Channel section appears only for Meshtastic networks, and an actions block appears only when an
 * existing network is being edited. The action buttons mostly just raise confirmation flags that
 * the caller observes.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.aprs.AprsRegion
import chat.ramble.viewmodel.RailViewModel

/**
 * Body of the Network edit dialog: the scaffold content holding the sectioned [EditSection]
 * layout and the network actions block.
 */
private class NetworkEditDialogBody(
    private val isAprs: Boolean,
    private val derivedPreset: String?,
    private val isMeshtastic: Boolean,
    private val existing: Network?,
    private val nameState: MutableState<String>,
    private val communityState: MutableState<String>,
    private val protocol: NodeProtocol?,
    private val colorState: MutableState<Int>,
    private val derivedSlot: Int?,
    private val aprsFrequencyHz: Long?,
    private val aprsRegion: AprsRegion?,
    private val frequencyTextState: MutableState<String>,
    private val regionState: MutableState<Int>,
    private val baudState: MutableState<Int>,
    private val bandwidthHzState: MutableState<Int>,
    private val spreadFactorState: MutableState<Int>,
    private val hasPublicState: MutableState<Boolean>,
    private val publicNameState: MutableState<String>,
    private val publicPskB64State: MutableState<String>,
    private val railVm: RailViewModel,
    private val onDismiss: () -> Unit,
    private val showDeactivateConfirmState: MutableState<Boolean>,
    private val showRemoveContactsConfirmState: MutableState<Boolean>,
    private val showDeleteConfirmState: MutableState<Boolean>,
) : @Composable (androidx.compose.foundation.layout.PaddingValues) -> Unit {
    /**
     * Called with the scaffold's inner padding each time it recomposes; nothing is cached on the
     * instance besides the constructor values.
     */
    @Composable
    override fun invoke(innerPadding: androidx.compose.foundation.layout.PaddingValues) {
                // Modifier order matters here: innerPadding comes before verticalScroll, so the
                // scroll viewport is inset from the scaffold bars. The second padding comes after
                // verticalScroll, so the 16/8 dp margins belong to the scrolled content and move
                // with it.
                Column(
                    Modifier
                        .padding(innerPadding)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The helper receives the same MutableState objects held by this body, so
                    // whatever it edits is what the caller later reads.
                    EditSection(
                        header = "Identity",
                        content = identitySectionContent(
                            nameState = nameState,
                            communityState = communityState,
                            protocol = protocol,
                            colorState = colorState,
                        ),
                    )
                    // The legal note is always shown. The descriptor takes the fixed KISS TNC
                    // instruction for APRS, and otherwise the preset summary built below.
                    EditSection(
                        header = "Radio",
                        note = "Ramble is experimental radio software. It is your responsibility to configure your radio within the rules of your locale.",
                        descriptor = if (isAprs) {
                            "Ramble cannot tune a KISS TNC. Set the radio to this frequency yourself."
                        } else {
                            // The descriptor is null when derivedPreset is null, which leaves the
                            // Radio section with no descriptor line. Otherwise the slot suffix is
                            // added only when derivedSlot is known: preset "X" with slot 2 gives
                            // "X @ slot 2", and with a null slot it gives just "X".
                            derivedPreset?.let { "$it${derivedSlot?.let { s -> " @ slot $s" }.orEmpty()}" }
                        },
                        content = radioSectionContent(
                            isAprs = isAprs,
                            isMeshtastic = isMeshtastic,
                            aprsFrequencyHz = aprsFrequencyHz,
                            protocol = protocol,
                            aprsRegion = aprsRegion,
                            frequencyTextState = frequencyTextState,
                            regionState = regionState,
                            baudState = baudState,
                            bandwidthHzState = bandwidthHzState,
                            spreadFactorState = spreadFactorState,
                        ),
                    )
                    // Public channel settings are only offered for Meshtastic networks.
                    if (isMeshtastic) EditSection(
                        header = "Public Channel",
                        descriptor = if (hasPublicState.value) {
                            "The slot for this Network's public channel is chosen per-node from " +
                                "the channel editor's Use Public switch."
                        } else null,
                        content = {
                            EditRow(
                                label = "Enabled",
                                endContent = {
                                    Switch(
                                        checked = hasPublicState.value,
                                        onCheckedChange = { hasPublicState.value = it },
                                    )
                                },
                            )
                            if (hasPublicState.value) {
                                // Dividers sit only between rows and are inside the enabled
                                // branch, so with the switch off the section shows the single
                                // Enabled row.
                                EditRowDivider()
                                // An empty name shows "Public" only as placeholder text; the
                                // stored state stays an empty string.
                                EditRow(
                                    label = "Name",
                                    endContent = {
                                        TextField(
                                            value = publicNameState.value,
                                            onValueChange = { publicNameState.value = it },
                                            placeholder = { Text("Public") },
                                            singleLine = true,
                                            textStyle = TextStyle(textAlign = TextAlign.End),
                                        )
                                    },
                                )
                                // This divider separates the Name and PSK rows, matching the
                                // divider that separates Enabled and Name.
                                EditRowDivider()
                                // The PSK text is stored exactly as typed. The monospace 12 sp
                                // style keeps long encoded keys readable inside the end-aligned
                                // field, and the placeholder appears only while the field is
                                // empty.
                                EditRow(
                                    label = "PSK (base64)",
                                    endContent = {
                                        TextField(
                                            value = publicPskB64State.value,
                                            onValueChange = { publicPskB64State.value = it },
                                            placeholder = { Text("AQ==") },
                                            singleLine = true,
                                            textStyle = TextStyle(
                                                fontFamily = FontFamily.Monospace,
                                                fontSize = 12.sp,
                                                textAlign = TextAlign.End,
                                            ),
                                        )
                                    },
                                )
                            }
                        },
                    )
                    // The actions block renders only when existing is non-null, so a new, unsaved
                    // network never offers deactivate, remove-contacts or delete.
                    existing?.let { network ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // When railVm.hasLiveNode reports true for this network's id, the
                            // click only raises the deactivate confirmation flag. Otherwise
                            // deactivateNetwork runs immediately with the same onDismiss and
                            // railVm, with no confirmation step.
                            TextButton(
                                onClick = {
                                    if (railVm.hasLiveNode(network.id)) showDeactivateConfirmState.value = true
                                    else deactivateNetwork(network, onDismiss, railVm)
                                },
                                content = { Text("Deactivate Network") },
                            )
                            // This only sets the remove-contacts confirmation flag; nothing is
                            // removed by this click.
                            TextButton(
                                onClick = { showRemoveContactsConfirmState.value = true },
                                content = { Text("Remove Network Contacts") },
                            )
                            // Like the button above, this only sets the delete confirmation flag,
                            // and acting on it is left to whatever observes
                            // showDeleteConfirmState.
                            TextButton(
                                onClick = { showDeleteConfirmState.value = true },
                                content = { Text("Delete Network") },
                            )
                        }
                    }
                }
    }
}
