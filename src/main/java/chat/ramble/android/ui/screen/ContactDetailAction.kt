/*
 * Adapts a navigation callback that takes an id into one that takes a Contact, by passing c.id.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.model.Contact

internal class ContactDetailAction(
    private val onNavigateToContactDetail: (String) -> Unit,
) : Function1<Contact, Unit> {
    override fun invoke(c: Contact) {
        onNavigateToContactDetail(c.id)
    }
}
