/*
 * Property yielding a suspend lambda that ignores its string and always returns null.
 */
package chat.ramble.protocol.meshcore

internal val MeshCoreProtocol.meshCoreProtocolNoResult: suspend (String) -> Any? get() =  { _: String ->
        null
    }
