package chat.ramble.viewmodel

/**
 * Outcome of starting a new APRS message: [contactId] of the thread to
 * open, or an [error] to surface instead.
 */
data class AprsNewMessageResult(
    val contactId: String?,
    val error: String?,
)
