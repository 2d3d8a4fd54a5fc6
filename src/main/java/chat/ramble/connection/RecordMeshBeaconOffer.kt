/*
 * Turns a detected mesh beacon event into a stored offer, tagged with the node that heard it.
 */
package chat.ramble.connection

import chat.ramble.domain.model.MeshBeaconOffer
import chat.ramble.protocol.meshtastic.ProtocolEvent

internal class RecordMeshBeaconOffer(
  private val nodeManager: NodeManager,
  private val event: ProtocolEvent,
  private val nodeId: String
) {

  suspend fun invoke() {
      // The cast throws ClassCastException for any other event type, so this handler must be
      // dispatched only for MeshBeaconDetected.
      val detected = event as ProtocolEvent.MeshBeaconDetected
      nodeManager.meshBeaconRepository.record(
          MeshBeaconOffer(
              id = MeshBeaconOffer.idFor(
                  detected.offerRegion,
                  detected.offerPreset,
                  detected.offerChannelNum,
                  detected.offerChannelName,
                  detected.offerChannelPsk,
              ),
              message = detected.message,
              offerRegion = detected.offerRegion,
              offerPreset = detected.offerPreset,
              hasOfferChannel = detected.hasOfferChannel,
              offerChannelNum = detected.offerChannelNum,
              offerChannelName = detected.offerChannelName,
              offerChannelPsk = detected.offerChannelPsk,
              heardRegion = detected.heardRegion,
              heardBandwidthHz = detected.heardBandwidthHz,
              heardSpreadFactor = detected.heardSpreadFactor,
              lastSenderContactId = detected.senderContactId,
              lastSenderHexId = detected.senderHexId,
              lastHeardNodeId = nodeId,
              firstHeardMs = detected.heardAtMs,
              lastHeardMs = detected.heardAtMs,
              heardCount = 1,
              ignoredAtMs = null,
          )
      )
  }
}
