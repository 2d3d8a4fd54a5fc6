/*
 * True only when enabled, a number is set, and a companion contact has a public key.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole

internal fun floodDiscoveryAvailable(contact: Contact?, enabled: Boolean, number: Int?): Boolean =
    enabled && number != null &&
        (contact?.role == ContactRole.COMPANION) &&
        contact?.publicKey != null
