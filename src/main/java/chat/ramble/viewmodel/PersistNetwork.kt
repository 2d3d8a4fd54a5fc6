/*
 * Builds a Network from the settings form's values and writes it through the network repository,
 * either as a new record or over an existing one. Every field except id and creation time comes
 * straight from the arguments, so the stored record is fully replaced by what the caller passes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid

// Updating an existing network keeps its id and creation time.
internal suspend fun NodeSettingsViewModel.persistNetwork(
    networkId: String?,
    protocol: NodeProtocol,
    name: String,
    color: Int?,
    bandwidthHz: Int?,
    spreadFactor: Int?,
    frequencyHz: Long?,
    frequencySlot: Int?,
    region: Int?,
    publicChannelName: String,
    publicChannelPsk: ByteArray,
    publicChannelSlotIndex: Int,
    community: String?,
    baud: Int?,
) {
    // If networkId is null or the lookup yields null, existing is null and a fresh UUID and the
    // current time are used, so the result is a new network.
    val existing = networkId?.let { networkRepository.getById(it) }
    networkRepository.upsert(
        Network(
            id = existing?.id ?: generateUuid(),
            protocol = protocol,
            name = name,
            color = color,
            bandwidth = bandwidthHz,
            spreadFactor = spreadFactor,
            frequency = frequencyHz,
            frequencySlot = frequencySlot,
            region = region,
            publicChannelName = publicChannelName,
            publicChannelPsk = publicChannelPsk,
            publicChannelSlotIndex = publicChannelSlotIndex,
            createdAtMs = existing?.createdAtMs ?: currentTimeMs(),
            community = community.orEmpty(),
            // The baud rate only applies to APRS networks.
            baud = if (protocol == NodeProtocol.APRS) baud else null,
        ),
    )
}
