package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact

/**
 * One out-leg hop the user needs to confirm.
 *
 * [knownHex] is the known hex prefix of the hop; [resolvedHex] is the resolved hex, if any.
 * [options] holds the candidate contacts for the hop.
 */
data class TraceHopChoice(
    val nodeId: String,
    val knownHex: String,
    val resolvedHex: String?,
    val options: List<Contact>,
)
