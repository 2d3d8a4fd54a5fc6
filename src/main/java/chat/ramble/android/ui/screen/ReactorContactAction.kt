/*
 * Looks up a reacting user's id in the current contact list and navigates to that contact's
 * detail; ids with no matching contact are ignored.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.State
import chat.ramble.domain.model.Contact

internal class ReactorContactAction(
    private val allContactsState: State<List<Contact>>,
    private val onNavigateToContactDetail: (String) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(reactorId: String) {
        // If several contacts share the id, the first match is used.
        val contact = allContactsState.value.firstOrNull { it.id == reactorId }
        if (contact != null) onNavigateToContactDetail(contact.id)
    }
}
