/*
 * Maps each count emission to whether it reaches eight.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Int>.mapHasEightOrMore(): Flow<Boolean> =
    map { hasEightOrMore(it) }
