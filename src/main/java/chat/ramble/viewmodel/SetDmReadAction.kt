/*
 * Routes a read toggle for one DM conversation to the view model's message repository, making
 * exactly one repository call per invocation.
 */
package chat.ramble.viewmodel

/**
 * Toggles the read/unread state of a DM conversation.
 *
 * - [read] = true → marks the conversation as read.
 * - [read] = false → marks the latest message of the conversation as unread.
 */
class SetDmReadAction(private val viewModel: ContactListViewModel) {

    suspend operator fun invoke(contactId: String, read: Boolean) {
        if (read) viewModel.messageRepository.markDmRead(contactId)
        else viewModel.messageRepository.markLatestUnread(null, contactId)
    }
}
