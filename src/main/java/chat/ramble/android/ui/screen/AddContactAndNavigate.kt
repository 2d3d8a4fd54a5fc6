/*
 * Adds the linked contact, passing true when a held contact exists. It then navigates using the id
 * of the contact that add returns, not linked's id.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.Contact
import chat.ramble.viewmodel.AddContactViewModel

internal suspend fun addContactAndNavigate(
    addContactVm: AddContactViewModel,
    linked: Contact,
    held: Contact?,
    onNavigateToContactDetail: (String) -> Unit,
) {
    val contact = addContactVm.add(linked, held != null)
    onNavigateToContactDetail(contact.id)
}
