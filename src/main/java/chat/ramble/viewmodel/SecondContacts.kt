package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits the second contact list of each pair.
 */
internal fun Flow<Pair<List<Contact>, List<Contact>>>.secondContacts(): Flow<List<Contact>> =
    map { it.second }
