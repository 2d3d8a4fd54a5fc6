/*
 * Property yielding a no-argument suspend lambda that always returns the standard DM retry policy.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.MeshCoreDmRetryPolicy

internal val MeshCoreProtocol.defaultChannelRetryPolicy: suspend () -> MeshCoreDmRetryPolicy get() =  {
        MeshCoreDmRetryPolicy.STANDARD
    }
