/*
 * Hands out a ContactDetailViewModel per contact id, returning the supplied root model for the
 * root id and creating and owning the others on demand. clear() calls onCleared on each owned
 * model but never on the root.
 */
package chat.ramble.android.ui.screen

import chat.ramble.viewmodel.ContactDetailViewModel

private class PathFlowSubjectStore(
    private val rootId: String,
    private val rootVm: ContactDetailViewModel,
    private val create: (String) -> ContactDetailViewModel,
) {
    private val owned = LinkedHashMap<String, ContactDetailViewModel>()

    fun vm(contactId: String): ContactDetailViewModel {
        if (contactId == rootId) return rootVm
        return owned.getOrPut(contactId) { create(contactId) }.also {
            // Lookups do not reorder the map, so a ninth new id evicts the first one created.
            while (owned.size > LIMIT) {
                val eldest = owned.keys.first()
                owned.remove(eldest)?.onCleared()
            }
        }
    }

    fun clear() {
        owned.values.forEach { it.onCleared() }
        owned.clear()
    }

    private companion object {
        // Most subjects kept besides the root; the earliest created is cleared first.
        const val LIMIT = 8
    }
}
