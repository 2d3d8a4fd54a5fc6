package chat.ramble.domain.model

/** A relay resolved to a display label and, if known, a contact id. */
data class ResolvedRelay(
    val label: String,
    val contactId: String?,
    val lastHeardMs: Long,
)
