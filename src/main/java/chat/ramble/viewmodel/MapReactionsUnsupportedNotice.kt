/*
 * Maps each contact emission to a reactions notice, or to null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Contact?>.mapReactionsUnsupportedNotice(): Flow<String?> =
    map { reactionsUnsupportedNotice(it) }
