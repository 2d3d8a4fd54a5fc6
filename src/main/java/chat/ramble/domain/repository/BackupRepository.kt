/*
 * Exports contacts and their link groups for backup and restores networks, nodes, contacts and
 * links in one atomic import.
 */
package chat.ramble.domain.repository

import chat.ramble.backup.ContactBackup
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node

interface BackupRepository {
    /**
     * Returns two separate contact lists as a Pair.
     */
    suspend fun exportContacts(): Pair<List<ContactBackup>, List<ContactBackup>>
    suspend fun exportContactLinks(): List<List<String>>
    suspend fun importAtomic(
        networks: List<Network>,
        nodes: List<Node>,
        contacts: List<ContactBackup> = emptyList(),
        contactLinks: List<List<String>> = emptyList(),
    )
}
