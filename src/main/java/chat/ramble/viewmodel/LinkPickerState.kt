/*
 * Holds link picker candidates in a suggested group and an other group, and narrows both by a text
 * query: filtered searches all contacts in one pass, then keeps each group's candidates whose
 * contact id matched.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

/**
 * The state behind the link picker: candidates split into a suggested
 * group and the remaining ones.
 */
data class LinkPickerState(
    val suggested: List<LinkCandidate>,
    val others: List<LinkCandidate>,
) {
    val isEmpty: Boolean get() = suggested.isEmpty() && others.isEmpty()

    /**
     * Applies the existing [Contact]-typed search to the candidates'
     * underlying contacts. Order within each group is preserved exactly.
     */
    fun filtered(query: String): LinkPickerState {
        // A blank query returns this same instance rather than a copy.
        if (query.isBlank()) return this
        val matchingIds = searchContacts(
            (suggested + others).map { it.contact },
            query,
        ).mapTo(hashSetOf()) { it.id }
        // Matching by id keeps each candidate in its original group, so a match found in others
        // stays in others.
        return LinkPickerState(
            suggested = suggested.filter { it.contact.id in matchingIds },
            others = others.filter { it.contact.id in matchingIds },
        )
    }

    companion object {
        val EMPTY = LinkPickerState(emptyList(), emptyList())
    }
}
