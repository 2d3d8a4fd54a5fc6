/*
 * Route choice offered for one contact action, with optional hop limit.
 */
package chat.ramble.viewmodel

data class ContactRoutePrompt(
    val contactId: String,
    val purpose: ContactRoutePurpose,
    val candidates: List<ContactRouteCandidate>,
    val hopLimit: Int? = null,
)
