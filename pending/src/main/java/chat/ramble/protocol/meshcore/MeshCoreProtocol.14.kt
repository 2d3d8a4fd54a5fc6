/*
 * Keeps MeshCore contacts in the repository and two in-memory lookups in step: hex user id to
 * contact id, and lowercased long name to contact id. Every new or changed contact is announced as
 * a ContactUpdated event on a shared flow. The name cache is checked before the repository. A
 * contact that arrives with a public key absorbs a key-less MeshCore placeholder of the same name.
 * Senders known only by name get a synthetic contact whose hex id is derived from the name.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow

class MeshCoreProtocol(
    private val contactRepository: ContactRepository,
) {
    private companion object

    /**
     * With no replay and an unbounded buffer, emit never suspends for slow collectors, but events
     * emitted while nobody is collecting are dropped.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(
        replay = 0,
        extraBufferCapacity = Int.MAX_VALUE
    )

    /**
     * hex user ID → [Contact.id].
     */
    private val hexToContactId: MutableMap<String, String> = HashMap()
    /**
     * Lowercased [Contact.longName] → [Contact.id].
     * Bounded to 500 entries via [evictIfNeeded].
     */
    private val contactNameToId = LinkedHashMap<String, String>()

    private suspend fun upsertContactAndEmit(
        contact: Contact,
        outboundPath: List<String> = emptyList(),
        outboundPathHashMode: Int = 0,
    ) {
        // This is null for a missing or blank long name, so such contacts skip the placeholder
        // search and the name cache.
        val nameKey = contact.longName?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)

        // A contact with a public key may replace a key-less MeshCore placeholder of the same name.
        var placeholder: Contact? = null
        if (nameKey != null && contact.publicKey != null) {
            val cachedId = contactNameToId[nameKey]
            // A cache hit on this contact's own id yields no placeholder without querying the
            // repository. The repository is searched only when the name is not cached.
            val placeholderId = if (cachedId != null) {
                cachedId.takeIf { it != contact.id }
            } else {
                contactRepository.findMeshCorePlaceholderIdByName(nameKey)
            }
            if (placeholderId != null && placeholderId != contact.id) {
                // The candidate is merged only if it still has no public key and is MeshCore.
                // Otherwise placeholder stays null.
                placeholder = contactRepository.getById(placeholderId)
                    ?.takeIf { it.publicKey == null && it.protocol == NodeProtocol.MESHCORE }
            }
        }

        val presence = presenceForContact(contact, outboundPath, outboundPathHashMode)
        contactRepository.upsert(contact, presence)
        // A null presence means no presence was stored with the upsert, so the contact and path
        // are kept as pending.
        if (presence == null) {
            stashPending(
                PendingPresence(
                    contact.id,
                    contact,
                    null,
                    null,
                    contact.lastSeenMs,
                    outboundPath,
                    outboundPathHashMode
                )
            )
        }
        // Keys are lowercased so hex lookups ignore case.
        hexToContactId[contact.hexUserId.lowercase(Locale.ROOT)] = contact.id
        if (nameKey != null) {
            contactNameToId[nameKey] = contact.id
            evictIfNeeded(contactNameToId, 500)
        }
        // The merge runs after the real contact is upserted and the name cache points at its id,
        // so the cache never holds the deleted placeholder id afterwards.
        if (placeholder != null) {
            mergePlaceholderContact(placeholder, contact)
        }
        recordAnnouncedPathUpdate(contact, outboundPath)
        completePendingDiscovery(contact, outboundPath)
        _events.emit(ProtocolEvent.ContactUpdated(contact))
    }

    /** Moves all references from [placeholder] to [real], then deletes the placeholder. */
    private suspend fun mergePlaceholderContact(placeholder: Contact, real: Contact) {
        // References are moved before the delete so nothing is left pointing at the removed id.
        contactRepository.renameContactReferences(placeholder.id, real.id)
        contactRepository.deleteById(placeholder.id)
    }

    /**
     * Returns the contact id for [senderName], creating a synthetic MeshCore contact when none
     * is known yet. Returns an empty string for a blank name.
     */
    private suspend fun resolveContactByName(senderName: String): String {
        val trimmed = senderName.trim()
        if (trimmed.isEmpty()) {
            return ""
        }
        val nameKey = trimmed.lowercase(Locale.ROOT)
        // A cache hit returns at once, with no repository call and no event.
        contactNameToId[nameKey]?.let { return it }

        val existingId = contactRepository.findMeshCoreIdByName(trimmed)
        if (existingId != null) {
            contactNameToId[nameKey] = existingId
            evictIfNeeded(contactNameToId, 500)
            return existingId
        }

        // The hash is taken over the lowercased name, so "Bob" and "bob" give the same hex and the
        // same synthetic id.
        val hex = syntheticHexFromName(trimmed)
        val contact = Contact(
            Contact.syntheticMeshCoreId(hex),
            null,
            hex,
            meshCoreShortName(trimmed),
            trimmed,
            role = ContactRole.COMPANION,
            protocol = NodeProtocol.MESHCORE,
            firstSeenMs = currentTimeMs(),
            lastSeenMs = currentTimeMs(),
        )
        contactRepository.upsert(contact)
        hexToContactId[hex.lowercase(Locale.ROOT)] = contact.id
        contactNameToId[nameKey] = contact.id
        evictIfNeeded(contactNameToId, 500)
        _events.emit(ProtocolEvent.ContactUpdated(contact))
        return contact.id
    }

    /** First 6 bytes of the SHA-256 of the lowercased name, as 12 lowercase hex digits. */
    private fun syntheticHexFromName(name: String): String {
        val bytes = Sha256.digest(name.lowercase(Locale.ROOT).encodeToByteArray())
        val builder = StringBuilder(12)
        for (i in 0 until 6) {
            // Masking with 0xff maps a signed byte to 0..255. For example, byte -1 becomes 255,
            // giving "ff", and byte 10 gives "a", padded to "0a".
            builder.append((bytes[i].toInt() and 0xff).toString(16).padStart(2, '0'))
        }
        return builder.toString()
    }
}
