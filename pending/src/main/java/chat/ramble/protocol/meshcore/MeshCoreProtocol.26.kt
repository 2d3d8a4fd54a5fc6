/*
 * Holds per-node MeshCore protocol state and turns stored contacts and settings into firmware
 * frames. Auto-add changes update a state flow first and roll it back if sending the control frame
 * fails, all under one mutex. Contact upsert frames take their outbound path from the contact's
 * presence on the cached network id, unless the caller passes an override. Direct-message recovery
 * re-pushes the recipient as a contact frame, queues a new pending entry with the same id and
 * completion, and then resends the stored message frame.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.repository.ContactRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val contactRepository: ContactRepository,
    private val debugLog: DebugLogManager
) {
    /** Recipe for resending a direct message after its recipient has been re-added to the node. */
    private class DmRecovery(val contactId: String, val frame: ByteArray)

    /**
     * When null, contact frames skip the presence lookup, so they carry no stored path and an
     * out-path length of 0xFF.
     */
    @Volatile
    private var cachedNetworkId: String? = null
    /**
     * Cleared by recovery before the contact is pushed again.
     */
    private var contactAddFailure: String? = null
    private var myDeviceName: String? = null

    private val stateMutex = Mutex()
    /**
     * Recovery appends an entry here before resending, so the resent frame already has a tracked
     * entry.
     */
    private val pendingSends = ArrayDeque<PendingSend>()

    private val framer = MeshCoreFramer()

    private val _autoAdd = MutableStateFlow(MeshCoreAutoAdd())

    /** Sets the firmware auto-add mode ([CMD_SET_AUTOADD_CONFIG]); the previous value is restored
     *  if sending the control frame fails. */
    suspend fun setAutoAdd(config: MeshCoreAutoAdd) {
        // The read, optimistic write, send and rollback all run under stateMutex, so two
        // concurrent calls cannot restore each other's old value.
        stateMutex.withLock {
            val old = _autoAdd.value
            // optimistic local update, rolled back if the send fails
            _autoAdd.value = config
            try {
                sendControlFrame(
                    framer.buildSetAutoAddConfig(config), PendingSend.Kind.CONTROL
                )
            } catch (e: CancellationException) {
                _autoAdd.value = old
                throw e
            } catch (e: Exception) {
                _autoAdd.value = old
                throw e
            }
            // Logged only after the send returned without throwing.
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "AutoAdd: set bitmask=0x${config.bitmask.toString(16)} maxHops=${config.maxHops}"
            )
        }
    }

    /**
     * Only the favorite state reaches the firmware, as bit 1; every other contact gets 0.
     */
    private fun contactFlagsForFirmware(contact: Contact): Int = if (contact.isFavorite) 1 else 0

    /** Builds a CMD_UPDATE_CONTACT frame for [contact], or null if it has no public key.
     *  [outPathOverride], encoded with [hashModeOverride], replaces the contact's stored hex outbound
     *  path; an empty stored path is sent with out-path length 0xFF. */
    private suspend fun buildContactUpsertFrame(
        contact: Contact,
        flags: Int = contactFlagsForFirmware(contact),
        outPathOverride: ByteArray? = null,
        hashModeOverride: Int = 0
    ): ByteArray? {
        val pubKey = contact.publicKey ?: return null

        val presence = cachedNetworkId?.let { contactRepository.getPresence(contact.id, it) }
        // Repeaters go out as raw type 2; every other role goes out as 1.
        val rawContactType = if (contact.role == ContactRole.REPEATER) 2 else 1

        val outPath: ByteArray
        val outPathLen: Int
        if (outPathOverride != null) {
            outPath = outPathOverride
            // The hash mode sits in the top two bits and the entry count in the low six. For
            // example, mode 1 with 3 bytes gives (1 shl 6) or 3 = 0x43, and a count above 63
            // wraps.
            outPathLen = ((hashModeOverride and 0x03) shl 6) or (outPath.size and 0x3F)
        } else {
            val storedPath = presence?.outboundPath ?: emptyList()
            // Each stored entry is a hex string parsed to one byte, so "a7" becomes 0xA7.
            outPath = storedPath.map { it.toInt(16).toByte() }.toByteArray()
            outPathLen =
                if (storedPath.isEmpty()) 0xFF
                else {
                    // encode the stored path's entry count with the contact's path hash mode
                    val mode = (presence?.outboundPathHashMode ?: 0) and 0x03
                    ((mode and 0x03) shl 6) or (storedPath.size and 0x3F)
                }
        }

        // The timestamp is converted from milliseconds to seconds and kept to 32 bits. Coordinates
        // are scaled by 1e6 and truncated, so 51.5 becomes 51500000, and a missing position
        // becomes 0.
        return framer.buildUpdateContact(
            pubKey = pubKey,
            rawContactType = rawContactType,
            flags = flags,
            outPathLen = outPathLen,
            outPath = outPath,
            name = contact.longName ?: contact.shortName ?: "",
            lastAdvertTimestamp = ((contact.lastSeenMs / 1000L) and 0xFFFFFFFFL).toInt(),
            latitudeE6 = ((contact.position?.latitude ?: 0.0) * 1_000_000.0).toInt(),
            longitudeE6 = ((contact.position?.longitude ?: 0.0) * 1_000_000.0).toInt()
        )
    }

    /** Recovers a direct send rejected because the node no longer knows its recipient: re-adds the
     *  recipient from the store and resends the stored frame under the original message id.
     *
     *  Returns true once the resend is queued. Returns false when the pending send has no recovery
     *  recipe or no message id, the recipient is gone from the store, or no contact frame can be
     *  built for it. */
    private suspend fun recoverDmToUnknownContact(pending: PendingSend): Boolean {
        val recovery = pending.dmRecovery ?: return false
        val messageId = pending.messageId ?: return false
        val contact = contactRepository.getById(recovery.contactId) ?: return false
        val frame = buildContactUpsertFrame(contact) ?: return false
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.OUT,
            "Contact ${contact.hexUserId} missing on node, adding and resending"
        )
        // Clear any earlier contact-add failure before pushing the contact.
        contactAddFailure = null
        // The contact is pushed before the message, so the node knows the recipient when the
        // resend arrives.
        sendControlFrame(frame, PendingSend.Kind.CONTACT_UPSERT)

        // same message id so the resend is tracked like the original send.
        pendingSends.addLast(PendingSend(messageId, pending.kind, pending.completion))
        // The stored frame is resent unchanged; only the queue entry is new.
        sendMessageFrame(recovery.frame, messageId)
        return true
    }

}
