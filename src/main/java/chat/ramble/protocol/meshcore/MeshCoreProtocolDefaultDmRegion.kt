/*
 * Property yielding a suspend lambda that ignores its string and always returns null.
 */
package chat.ramble.protocol.meshcore

internal val MeshCoreProtocol.defaultDmRegion: suspend (String) -> Any? get() =  { _: String ->
        null
    }
