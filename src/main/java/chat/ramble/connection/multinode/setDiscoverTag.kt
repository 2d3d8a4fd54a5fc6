/*
 * Stores the tag in shared bridge state, then replies with ok.
 */
package chat.ramble.connection.multinode

/** Remember the discovery tag and acknowledge. */
internal fun MeshCoreSlotBridge.setDiscoverTag(tag: Int) {
    discoverTag = tag
    emit(ok())
}
