/*
 * Sends contact-table changes to a node: adding a contact, setting its favorite flag and setting
 * its outbound path. Each change builds a contact upsert frame, sends it as a control frame and
 * logs the outgoing action. All three methods hold the same mutex, so their sends never
 * interleave. Each stops early without sending when the frame cannot be built.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.repository.ContactRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val contactRepository: ContactRepository,
    private val debugLog: DebugLogManager,
) {

    private var myDeviceName: String? = null
    /**
     * Read inside the lock by setContactOutboundPath; while null, paths are sent to the node but
     * not stored in the repository.
     */
    @Volatile private var cachedNetworkId: String? = null
    private val stateMutex = Mutex()

    /**
     * Push a contact to the node's contact table with a contact upsert control frame.
     *
     * Returns true if the command was sent, false if the frame could not be built.
     */
    suspend fun addContactToNode(contact: Contact): Boolean = stateMutex.withLock {
        // A null frame ends the call with false before anything is sent or logged.
        val frame = buildContactUpsertFrame(contact) ?: return false
        sendControlFrame(frame, PendingSend.Kind.CONTROL)
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
            "Add contact: ${contact.hexUserId} ${contact.longName ?: ""}",
        )
        true
    }

    // ── Favorite + Outbound Path ──────────────────────────────

    suspend fun setFavoriteOnNode(contactId: String, isFavorite: Boolean): Unit = stateMutex.withLock {
        // An unknown contact id returns quietly, with nothing sent.
        val contact = contactRepository.getById(contactId) ?: return
        // Favorite flag is 1, otherwise no flags
        val frame = buildContactUpsertFrame(contact, flags = if (isFavorite) 1 else 0) ?: return
        sendControlFrame(frame, PendingSend.Kind.CONTROL)
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
            "Favorite: contact=${contact.hexUserId} isFavorite=$isFavorite")
    }

    suspend fun setContactOutboundPath(contactId: String, pathBytes: ByteArray, hashMode: Int = 0): Unit = stateMutex.withLock {
        val contact = contactRepository.getById(contactId) ?: return
        // Paths over 64 bytes are dropped before any frame, repository write or send; exactly 64
        // is accepted.
        if (pathBytes.size > 64) return
        // Build upsert frame FIRST — only write DB + send if frame is valid
        val frame = buildContactUpsertFrame(contact, outboundPath = pathBytes, pathHashMode = hashMode) ?: return
        // Masking with 0xFF makes bytes unsigned, so byte -1 becomes "ff" and 10 becomes "0a".
        val hexPath = pathBytes.map { it.toInt().and(0xFF).toString(16).padStart(2, '0') }
        val networkId = cachedNetworkId
        if (networkId != null) {
            contactRepository.updateOutboundPath(contactId, networkId, hexPath, hashMode)
        }
        sendControlFrame(frame, PendingSend.Kind.CONTROL)
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
            "Path: setOutbound contact=${contact.hexUserId} path=${pathBytes.toHex()}")
    }

}
