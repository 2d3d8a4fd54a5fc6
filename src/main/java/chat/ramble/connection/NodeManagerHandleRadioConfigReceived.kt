/*
 * Applies a device's reported LoRa radio settings for one node in three stages: it converts
 * bandwidth and frequency to hertz and persists them, settles the node's network membership, and
 * copies the settings into the in-memory slot. Network membership comes either from a pending
 * binding that fits or from a network derived from the radio parameters. The stages must run in
 * this order, because each later stage reads the repository after an earlier one has written to
 * it.
 */
package chat.ramble.connection

import chat.ramble.domain.model.MeshtasticPresetTable
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NetworkBindingResolution
import chat.ramble.domain.model.NetworkRadioParams
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.resolveNetworkBinding
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser
import chat.ramble.protocol.meshtastic.ProtocolEvent

/**
 * Handles `ProtocolEvent.RadioConfigReceived` for the node [nodeId]: persists the
 * LoRa config, resolves or derives the node's network, and refreshes the
 * in-memory slot.
 */
internal suspend fun NodeManager.handleRadioConfigReceived(event: ProtocolEvent, nodeId: String) {
    // The cast throws if any other event type is passed, so callers must send only
    // RadioConfigReceived here.
    val it = event as ProtocolEvent.RadioConfigReceived
        // Persist the computed bandwidth and frequency.
        val bwHz = it.bandwidthHz ?: if (it.bandwidth > 0) MeshtasticPacketParser.bandwidthKhzToHz(it.bandwidth) else 0
        // Bandwidth prefers the hertz field, then converts a positive kHz value, and stores 0 when
        // neither is known; frequency likewise prefers the hertz field over mhzToHz.
        val freqHz = it.frequencyHz ?: mhzToHz(it.frequency)
        nodeRepository.updateLoRaConfig(
            nodeId = nodeId,
            usePreset = it.usePreset,
            modemPreset = it.modemPreset,
            txEnabled = it.txEnabled,
            txPower = it.txPower,
            bandwidthHz = bwHz,
            spreadFactor = it.spreadFactor,
            codingRate = it.codingRate,
            frequencySlot = it.frequencySlot,
            frequencyHz = freqHz
        )
        // ── Resolve the node's network: apply a pending binding that fits,
        //    otherwise derive the network from the connected node.
        run derive@{
            // If the node is not stored yet, network resolution is skipped, but the slot update
            // below still runs.
            val connected = nodeRepository.getById(nodeId) ?: return@derive
            // In preset mode the preset table supplies bandwidth and spreading factor, and the
            // reported values are ignored; unknown values become null here rather than the 0
            // persisted above.
            val derivedBw = if (it.usePreset) MeshtasticPresetTable.defaultBandwidthHz(it.modemPreset)
                else it.bandwidthHz ?: if (it.bandwidth > 0) MeshtasticPacketParser.bandwidthKhzToHz(it.bandwidth) else null
            val derivedSf = if (it.usePreset) MeshtasticPresetTable.defaultSpreadFactor(it.modemPreset)
                else if (it.spreadFactor > 0) it.spreadFactor else null
            // A frequency of 0 or less is treated as unknown.
            val derivedFreq = freqHz.takeIf { f -> f > 0L }
            val params = NetworkRadioParams(
                bandwidth = derivedBw,
                spreadFactor = derivedSf,
                frequency = derivedFreq,
                frequencySlot = it.frequencySlot,
            )
            val networkId = takeBinding(nodeId)
            // A binding whose network id is no longer in the repository behaves like no binding at
            // all.
            val network = networkId?.let { networkRepository.getById(it) }
            val resolution: NetworkBindingResolution? = network?.let {
                resolveNetworkBinding(connected, it)
            }
            // Derivation runs unless the bound network is known to fit.
            val passedNetwork = network
            val passedResolution = resolution
            if (network != null && resolution is NetworkBindingResolution.Fits) {
                applyBindingResolution(connected, network, resolution)
            } else {
                deriveNetwork(
                    nodeId,
                    node = connected,
                    params = params,
                    region = it.region,
                    offerChoicePrompt = passedNetwork == null,
                )
                if (passedNetwork != null && passedResolution != null) {
                    // ConfigUnknown hands the same network id back to armBinding instead of
                    // applying it.
                    if (passedResolution is NetworkBindingResolution.ConfigUnknown) {
                        armBinding(nodeId, passedNetwork.id)
                    } else {
                        // Re-read the node, falling back to the one read above.
                        val reread = nodeRepository.getById(nodeId) ?: connected
                        // Re-reading picks up anything deriveNetwork stored for the node.
                        applyBindingResolution(reread, passedNetwork, passedResolution)
                    }
                }
            }
        }
        // Update the in-memory node from a fresh read of the repository.
        if (slotForNode(nodeId) == null) return
        // The read happens after resolution so the slot gets the network fields it produced; a
        // null read clears them.
        val updatedNodeWithNw = nodeRepository.getById(nodeId)
        updateSlot(nodeId) { s ->
            s.copy(node = s.node?.copy(
                usePreset = it.usePreset,
                modemPreset = it.modemPreset,
                txEnabled = it.txEnabled,
                txPower = it.txPower,
                bandwidth = bwHz,
                spreadFactor = it.spreadFactor,
                codingRate = it.codingRate,
                frequencySlot = it.frequencySlot,
                frequency = freqHz,
                // Network membership comes from the fresh read.
                networkId = updatedNodeWithNw?.networkId,
                network = updatedNodeWithNw?.network,
            ))
        }
}
