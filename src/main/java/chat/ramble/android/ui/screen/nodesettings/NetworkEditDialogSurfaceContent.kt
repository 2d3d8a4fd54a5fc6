/*
 * Builds all the form state for adding or editing a network and passes it to the internal
 * NetworkEditDialog overload inside RambleTheme. The protocol is resolved first, from the existing
 * network or else from the view model's active node. The default name, derived preset and slot,
 * save gating and APRS region all depend on that protocol. Every state is remembered with no key,
 * so it is seeded once from existing and aprsFrequencyHz, and later changes to those arguments do
 * not reset the form.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.RailViewModel
import kotlin.io.encoding.Base64

@Composable
fun NetworkEditDialog(
    existing: Network?,
    railVm: RailViewModel? = null,
    onSave: (name: String?, type: Int?, region: Int, sf: Int, frequencyHz: Long, bandwidthHz: Int?, power: Int?, publicName: String?, publicKey: ByteArray?, color: Int?, community: String?, baudRate: Int?) -> Unit,
    onRemove: (() -> Unit)?,
    onDismiss: () -> Unit,
    onRemoveContacts: ((preserveFavorites: Boolean) -> Unit)? = null,
    onPulse: ((Boolean) -> Unit)? = null,
    aprsFrequencyHz: Long? = null,
    isActive: Boolean = false,
) {
    // The active-node flow is collected only when there is no existing network and a railVm is
    // given. With neither, protocol is null, both protocol flags are false, and saving stays
    // enabled.
    val protocol = existing?.protocol ?: railVm?.activeNodeProtocol?.collectAsState()?.value
    val isMeshtastic = protocol == NodeProtocol.MESHTASTIC
    val isAprs = protocol == NodeProtocol.APRS

    val nameState =
        remember {
            mutableStateOf(
                existing?.name.orEmpty().ifEmpty {
                    when {
                        isAprs -> {
                            "APRS"
                        }

                        existing?.protocol == NodeProtocol.MESHTASTIC -> {
                            "Meshtastic"
                        }

                        protocol == NodeProtocol.MESHTASTIC -> {
                            "Meshtastic"
                        }

                        protocol == NodeProtocol.MESHCORE -> {
                            "MeshCore"
                        }

                        else -> {
                            ""
                        }
                    }
                },
            )
        }
    val colorState = remember { mutableStateOf(existing?.color) }
    val communityState = remember { mutableStateOf(existing?.community.orEmpty()) }
    val baudState = remember { mutableStateOf(existing?.baud) }
    val bandwidthHzState = remember { mutableStateOf(existing?.bandwidth ?: 0) }
    val spreadFactorState = remember { mutableStateOf(existing?.spreadFactor ?: 0) }

    // Public channel state (MeshCore / pairing)
    val hasPublicState = remember { mutableStateOf(existing?.publicChannelPsk != null) }
    // The public channel starts enabled only when the existing network has a key. The key stays as
    // Base64 text and is decoded only on save.
    val publicPskB64State = remember { mutableStateOf(existing?.publicChannelPsk?.let { Base64.encode(it) }.orEmpty()) }
    val publicNameState = remember { mutableStateOf(existing?.publicChannelName.orEmpty()) }
    val frequencyTextState =
        remember {
            val hz =
                existing?.frequency
                    ?.takeIf { it > 0L }
                    ?: aprsFrequencyHz
                    ?: 0L
            // Frequency is edited as megahertz text. A positive existing frequency wins, then the
            // APRS frequency. So 869525000 Hz shows as "869.525", and no frequency gives an empty
            // field.
            mutableStateOf(if (hz > 0L) (hz / 1_000_000.0).toString() else "")
        }
    val regionState = remember { mutableStateOf(existing?.region ?: 0) }

    val derivedPreset =
        deriveCombinedPreset(
            protocol,
            frequencyTextState,
            spreadFactorState,
            bandwidthHzState,
            existing,
            aprsFrequencyHz,
            regionState,
        )

    val derivedSlot =
        deriveSlot(
            protocol,
            frequencyTextState,
            railVm,
            existing,
            aprsFrequencyHz,
        )

    // Only MeshCore can block saving, and only while deriveCombinedPreset returns an empty string.
    // APRS, Meshtastic and unknown or null protocols can always save.
    val canSave = isAprs || when (protocol) {
        NodeProtocol.MESHTASTIC -> {
            true
        }
        NodeProtocol.MESHCORE -> {
            derivedPreset.isNotEmpty()
        }
        else -> {
            true
        }
    }

    val aprsRegion = aprsRegionFor(aprsFrequencyHz)
    chat.ramble.android.ui.theme
        .RambleTheme {
            NetworkEditDialog(
                existing,
                onDismiss,
                isAprs,
                aprsFrequencyHz,
                onSave,
                onRemove,
                bandwidthHzState,
                spreadFactorState,
                isMeshtastic,
                canSave,
                nameState,
                colorState,
                communityState,
                baudState,
                hasPublicState,
                publicPskB64State,
                frequencyTextState,
                regionState,
                publicNameState,
                derivedPreset,
                protocol,
                derivedSlot,
                aprsRegion,
                railVm,
                onRemoveContacts,
                onPulse,
            )
        }
}
