/*
 * Navigates from a tapped contact chip to that contact's detail, passing the contact id.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.Contact

private class ContactChipNavigator(
    private val onNavigateToContactDetail: (String) -> Unit,
) : (Contact) -> Unit {
    override fun invoke(
        c: Contact,
    ) = onNavigateToContactDetail(c.id)
}
