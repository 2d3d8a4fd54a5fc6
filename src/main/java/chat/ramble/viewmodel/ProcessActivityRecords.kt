/*
 * Forwards a list of activity records to the model's processNewActivityRecords.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord

internal suspend fun processActivityRecords(model: ChatViewModel, list: List<ActivityRecord>) {
    model.processNewActivityRecords(list)
}
