/*
 * Maps each node slot info emission to its long name through nodeSlotLongName.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<ChatViewModel.NodeSlotInfo>.mapLongName(): Flow<String> =
    map { nodeSlotLongName(it) }
