/*
 * Property yielding a suspend lambda that ignores its string argument and always returns the
 * standard DM retry policy.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.MeshCoreDmRetryPolicy

internal val MeshCoreProtocol.defaultDmRetryPolicy: suspend (String) -> MeshCoreDmRetryPolicy get() =  { _: String ->
        MeshCoreDmRetryPolicy.STANDARD
    }
