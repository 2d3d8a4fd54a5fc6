/*
 * Narrows contacts to a discovered id set when one is given; null means no filtering, while an
 * empty set yields no contacts.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

internal class ChatViewModelContacts {
    suspend operator fun invoke(rawContacts: List<Contact>, discoveredContactIds: Set<String>?): List<Contact> {
        if (discoveredContactIds != null) return rawContacts.filter { it.id in discoveredContactIds }
        return rawContacts
    }
}
