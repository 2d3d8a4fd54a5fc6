/*
 * Sends a tapped contact row to the detail callback, identified only by the contact's id.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.Contact

private class ContactRowNavigator(
    private val onNavigateToContactDetail: (String) -> Unit,
) : (Contact) -> Unit {
    override fun invoke(
        c: Contact,
    ) = onNavigateToContactDetail(c.id)
}
