/*
 * Pairs the activity records, unchanged, with the contact's protocol, which is null when the
 * contact is null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol

internal suspend fun recentTraceroutes(
    records: List<ActivityRecord>,
    contact: Contact?,
): Pair<List<ActivityRecord>, NodeProtocol?> = records to contact?.protocol
