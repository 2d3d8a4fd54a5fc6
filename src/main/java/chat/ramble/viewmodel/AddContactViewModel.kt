/*
 * Turns pasted share-link text into a contact preview, then stores that contact locally, merging
 * it with any entry already held. preview parses off the main thread and rejects channel links and
 * other non-contact input with a message. It also reports whether the contact is already known and
 * whether its key conflicts with a stored one. add repeats the key check itself, so a caller that
 * skips preview still cannot store a conflicting key without replaceKey. Lookups go by exact id
 * first and, for provisional ids, by hex address and protocol.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.protocol.ShareLink
import chat.ramble.protocol.ShareLinkParser
import chat.ramble.util.ContactKeyChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds a contact from a pasted share link.
 *
 * Adding is purely local: [preview] parses a link so the UI can show a confirm dialog, and [add]
 * persists it. Nothing is sent to anyone.
 */
class AddContactViewModel(
    private val contactRepository: ContactRepository,
) : BaseViewModel() {

    /**
     * Parse and validate a share link on a background dispatcher. A channel-set link is not a
     * contact, so it returns an error message instead.
     */
    suspend fun preview(text: String): ContactLinkPreview = withContext(Dispatchers.Default) {
        previewOn(text)
    }

    private suspend fun previewOn(text: String): ContactLinkPreview {
        val link = ShareLinkParser.parse(text)
        // Checked before the contact cast so that channel links get their own message rather than
        // the generic one.
        if (link is ShareLink.AddChannels) {
            return ContactLinkPreview(
                null,
                false,
                "That's a channel link. Add it from the network's channel list.",
            )
        }
        // Any parse result that is not an AddContact link ends here with the generic error.
        val contact = (link as? ShareLink.AddContact)?.contact
            ?: return ContactLinkPreview(
                null,
                false,
                "That isn't a Meshtastic, MeshCore or aprs.fi contact link.",
            )
        val alreadyAdded = known(contact) != null
        return ContactLinkPreview(contact, alreadyAdded, null, keyChangedFrom(contact))
    }

    /**
     * A stored contact at the same address as [contact] whose key conflicts with the one [contact]
     * carries, or null.
     */
    suspend fun keyChangedFrom(contact: Contact): Contact? =
        ContactKeyChange.conflicting(contact, contactRepository.getByHex(contact.hexUserId))

    /**
     * Persist the contact locally and return the stored row.
     *
     * Where the address is one we already hold a different key for, the write is refused unless
     * [replaceKey] says the change is deliberate.
     */
    suspend fun add(contact: Contact, replaceKey: Boolean = false): Contact {
        if (!replaceKey) {
            // error throws IllegalStateException before anything is written, so callers must be
            // ready to catch it.
            keyChangedFrom(contact)?.let { existing ->
                error(
                    "${contact.displayName} has a different key than ${existing.displayName}, " +
                        "which Ramble already has at this address.",
                )
            }
        }

        // Merge into an already stored contact, filling only the fields it is missing, except that a
        // confirmed key replacement takes the new key.
        val adding = known(contact)?.let { existing ->
            existing.copy(
                publicKey = if (replaceKey) {
                    contact.publicKey ?: existing.publicKey
                } else {
                    existing.publicKey ?: contact.publicKey
                },
                shortName = existing.shortName ?: contact.shortName,
                longName = existing.longName ?: contact.longName,
                hardwareModel = existing.hardwareModel ?: contact.hardwareModel,
            )
        } ?: contact

        // A merged row keeps the stored contact's id, so this updates that row instead of adding a
        // duplicate.
        contactRepository.upsert(adding)
        // Reads the row back so the caller gets what the repository holds, and falls back to the
        // in-memory value if that read returns null.
        return contactRepository.getById(adding.id) ?: adding
    }

    /**
     * The stored contact matching this one, or null: by exact id, or for a provisional id, by hex
     * address and protocol.
     */
    private suspend fun known(contact: Contact): Contact? {
        contactRepository.getById(contact.id)?.let { return it }
        // A permanent id with no exact match counts as new, even if its hex address is already
        // stored.
        if (!Contact.isProvisionalId(contact.id)) return null
        // If several stored contacts share the hex address and protocol, the first one returned
        // wins.
        return contactRepository.getByHex(contact.hexUserId).firstOrNull { it.protocol == contact.protocol }
    }
}
