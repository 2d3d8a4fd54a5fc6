/*
 * Replaces the known-region names with the given list as a whole.
 */
package chat.ramble.protocol.meshcore

/** Set the known-region name list. */
suspend fun MeshCoreProtocol.setKnownRegionNames(names: List<String>) {
    knownRegionNames = names
}
