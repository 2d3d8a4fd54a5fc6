package chat.ramble.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/**
 * Observes presence as a map keyed by contact ID.
 * Switches between the network-scoped flow (observePresenceByContactIdForNetwork) when a network is
 * selected, and the freshest-wins flow (observeFreshestPresenceByContactId) when no network is
 * selected or the network-scoped flow is unavailable.
 *
 * Consumes:
 * - [selectedNetworkId]: Select which network to observe.
 *
 * Emits:
 * - Map<String, ContactPresence>: presence map keyed by contact ID.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val ChatViewModel.presenceFlow: Flow<Map<String, ContactPresence>>
    get() = selectedNetworkId.flatMapLatest { id ->
        if (id == null) contactRepository.observeFreshestPresenceByContactId()
        else contactRepository.observePresenceByContactIdForNetwork(id)
            ?: contactRepository.observeFreshestPresenceByContactId()
    }
