package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelHeard
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Merges the heard paths and pulses of all flows into one [ChannelHeard].
 */
internal fun combineHeardFlow(vararg flows: Flow<ChannelHeard>): Flow<ChannelHeard> =
    combine(*flows) { heards -> ChannelHeard(heards.flatMap { it.paths }, heards.flatMap { it.pulses }) }
