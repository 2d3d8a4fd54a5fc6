/*
 * Holds at most one handler for each supported protocol. All default to null, and a null field
 * means no handler of that kind is present.
 */
package chat.ramble.connection

import chat.ramble.protocol.aprs.AprsProtocol
import chat.ramble.protocol.meshcore.MeshCoreProtocol
import chat.ramble.protocol.meshtastic.MeshtasticProtocol

data class ConnectedProtocol(
    val meshtastic: MeshtasticProtocol? = null,
    val meshcore:   MeshCoreProtocol?   = null,
    val aprs:       AprsProtocol?       = null,
)
