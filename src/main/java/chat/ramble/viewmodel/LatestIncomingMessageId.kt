package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Id of the last incoming message in each list, or null when there is none. */
internal fun Flow<List<Message>>.latestIncomingMessageId(): Flow<String?> =
    map { list -> list.lastOrNull { !it.isOutgoing }?.id }
