/*
 * Looks up the stored MeshCore direct-message region for a sender's public key, returning the raw
 * string unparsed.
 */
package chat.ramble.connection

import chat.ramble.domain.repository.AppStateKeys

internal class MeshCoreDmRegionReader(
    private val nodeManager: NodeManager,
) {
    suspend operator fun invoke(senderPublicKey: String): String? =
        nodeManager.appStateRepository.get(
            AppStateKeys.meshCoreDmRegion(senderPublicKey),
        )
}
