/*
 * Maps the selected triple to a repository observation. flatMapLatest cancels the previous
 * observation each time the triple changes, so only entries for the latest selection are emitted.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlin.collections.emptyList

/**
 * Returns a [Flow] of activity entries for the selected triple, or an empty list while
 * nothing is selected. A missing second value is passed as an empty string, and the flag
 * is set only when the third value is 0.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val ChatViewModel.activityFlowForTriple: Flow<List<Message>>
    get() = selectedActivityTag.flatMapLatest { triple ->
        if (triple == null) flowOf(emptyList())
        else {
            val channel = triple.second.orEmpty()
            // Only a third value of exactly 0 passes true; any other value, such as 1 or -1,
            // passes false.
            activityRepository.observeForChannel(triple.first, channel, triple.third == 0)
        }
    }
