/*
 * Defines the serializable root of a backup file, where an absent list reads as empty and an
 * absent version as the current one.
 */
package chat.ramble.backup

import kotlinx.serialization.Serializable

/**
 * The on-disk document. A single value type for every exportable category,
 * serialised as one object.
 */
@Serializable
data class MeshBackup(
    val version: Int = CURRENT_VERSION,
    val networks: List<NetworkBackup> = emptyList(),
    val nodes: List<NodeBackup> = emptyList(),
    val contacts: List<ContactBackup> = emptyList(),
    val infrastructure: List<ContactBackup> = emptyList(),
    val contactLinks: List<List<String>> = emptyList(),
) {
    companion object {
        /**
         * Written into every new backup, because the version field takes this value by default.
         */
        const val CURRENT_VERSION = 3
    }
}
