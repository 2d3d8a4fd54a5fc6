/*
 * Holds one message's possible sender contacts as options for the user's choice.
 */
package chat.ramble.viewmodel

/** The contacts a message's sender could be, for the user to choose between. */
data class KeyConflictChoice(
    val messageId: String,
    val name: String,
    val options: List<Option>,
) {
    /**
     * Pairs a contact id with its shown text.
     */
    data class Option(
        val contactId: String,
        val label: String,
    )
}
