/*
 * Maps the manager's slots to name lists, restarts SlotLatestFlatMap on each changed list, and
 * collects distinct results with SlotStateCollector.
 */
package chat.ramble.connection

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest

internal suspend fun NodeManager.observeSlotNames() = _slots
    .let(::SlotNamesFlow)
    .distinctUntilChanged()
    .transformLatest(SlotLatestFlatMap(manager = this))
    .distinctUntilChanged()
    .collect(SlotStateCollector(manager = this))
