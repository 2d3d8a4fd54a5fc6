/*
 * Picks the stored contact that supersedes a provisional one, with caller-held refs carrying the
 * last hex and protocol across calls.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import kotlin.jvm.internal.Ref

/**
 * Finds the most recently seen non-provisional contact that shares the (case-insensitive)
 * [Contact.hexUserId] and, if known, the protocol of the last observed contact. The hex and
 * protocol are remembered in [lastHex] and [lastProtocol] so the lookup still works once the
 * contact itself is gone. Returns null while the current contact is not provisional.
 */
internal fun supersededLookup(
    contact: Contact?,
    list: List<Contact>,
    lastHex: Ref.ObjectRef<String?>,
    lastProtocol: Ref.ObjectRef<NodeProtocol?>,
    model: ContactDetailViewModel,
): Contact? {
    // Only a present contact refreshes the refs, so a null contact reuses the values from the
    // prior call.
    if (contact != null) {
        lastHex.element = contact.hexUserId.lowercase()
        lastProtocol.element = contact.protocol
    }
    val hex = lastHex.element ?: return null
    if (contact != null && !Contact.isProvisionalId(contact.id)) return null
    val candidates = list.filter {
        // A null remembered protocol skips the protocol check, and the viewed contactId itself is
        // always excluded.
        it.id != model.contactId &&
            !Contact.isProvisionalId(it.id) &&
            it.hexUserId.equals(hex, ignoreCase = true) &&
            (lastProtocol.element == null || it.protocol == lastProtocol.element)
    }
    // On a tied lastSeenMs the earliest list entry wins, and no candidates gives null.
    return candidates.maxByOrNull { it.lastSeenMs }
}
