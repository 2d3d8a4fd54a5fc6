/*
 * Start policy for shared flows that keeps upstream alive 180,000 ms (three minutes) after the
 * last subscriber leaves.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.SharingStarted

internal val CHAT_FLOW_SHARING = SharingStarted.WhileSubscribed(stopTimeoutMillis = 180_000L)
