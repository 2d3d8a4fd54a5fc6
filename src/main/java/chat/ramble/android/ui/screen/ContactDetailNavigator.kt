/*
 * Navigates to a contact's detail by passing only the contact's id to the callback.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.Contact

private class ContactDetailNavigator(
    private val onNavigateToContactDetail: (String) -> Unit,
) : (Contact) -> Unit {
    override fun invoke(
        c: Contact,
    ) = onNavigateToContactDetail(c.id)
}
