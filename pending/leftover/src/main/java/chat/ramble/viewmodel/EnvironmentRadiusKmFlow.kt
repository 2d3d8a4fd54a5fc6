/*
 * Looks up the stored radius text under a key built from the selected network id, and switches to
 * that network's key whenever the selection changes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Null covers no network, no stored value, and text that does not parse, such as "abc".
 */
@OptIn(ExperimentalCoroutinesApi::class)
val ChatViewModel.environmentRadiusKmFlow: Flow<Double?>
    get() = selectedNetworkId.flatMapLatest { id ->
        if (id == null) flowOf(null)
        else appStateRepository.observe(AppStateKeys.environmentRadiusKm(id))
            .map { it?.toDoubleOrNull() }
    }
