/*
 * Handles a tap on a contact linked from a message. If a known contact matches, it navigates to
 * that contact's detail. Otherwise it stores the linked contact, paired with any conflicting known
 * contact, in linkedContactToAdd.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.ramble.domain.model.Contact
import chat.ramble.util.ContactKeyChange
import chat.ramble.util.MessageContactLinks

internal class LinkedContactHandler(
    private val onNavigateToContactDetail: (String) -> Unit,
    private val allContacts: State<List<Contact>>,
    private val linkedContactToAdd: MutableState<Pair<Contact, Contact?>?>,
) : (Contact) -> Unit {
    override fun invoke(linked: Contact) {
        // The list is read once so the match lookup and the conflict check both use the same
        // snapshot.
        val contacts = allContacts.value
        val match = MessageContactLinks.known(linked, contacts)

        if (match != null) {
            onNavigateToContactDetail(match.id)
        } else {
            linkedContactToAdd.value = linked to ContactKeyChange.conflicting(
                linked,
                contacts,
            )
        }
    }
}
