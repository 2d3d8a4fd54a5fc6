/*
 * Immutable value pairing a contact with a route purpose and candidate.
 */
package chat.ramble.viewmodel

data class ConnectPrompt(
    val contactId: String,
    val purpose: ContactRoutePurpose,
    val candidate: ContactRouteCandidate,
)
