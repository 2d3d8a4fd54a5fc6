/*
 * Passes the assignments unchanged to loadLiveChannels, adding no filtering or locking of its own.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.ChannelAssignment

/**
 * Load live channels from the given [assignments].
 */
suspend fun MeshCoreProtocol.loadChannelAssignments(assignments: List<ChannelAssignment>) {
    loadLiveChannels(assignments)
}
