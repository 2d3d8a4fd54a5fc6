/*
 * Facts about the relay side of a path test that only change the wording shown to the user.
 */
package chat.ramble.android.ui.component

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole

internal object RelayEnv {
    /** True when [contact] is known and has announced what kind of node it is. */
    fun isTypedContact(contact: Contact?): Boolean = contact != null && contact.role != ContactRole.UNKNOWN
}
