/*
 * Stores the hops under the contact's APRS DM digipeater key as a single uppercase, comma-joined
 * string. For example, wide1-1 and wide2-1 are stored as WIDE1-1,WIDE2-1.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository

internal suspend fun saveOutboundRoute(
    repository: AppStateRepository,
    model: ContactDetailViewModel,
    hops: List<String>,
) {
    repository.set(AppStateKeys.aprsDmDigipeaters(model.contactId), hops.joinToString(",") { it.uppercase() })
}
