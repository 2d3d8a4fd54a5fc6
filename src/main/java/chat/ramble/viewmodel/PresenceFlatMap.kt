package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

/**
 * Presence scoped to the contact's source network id; falls back to the
 * freshest-per-id feed when there is no network id.
 */
internal fun ContactDetailViewModel.presenceFlatMap(
    networkId: String?,
): Flow<Map<String, chat.ramble.domain.model.ContactNetworkPresence>> =
    networkId?.let { contactRepository.observePresenceByContactIdForNetwork(it) }
        ?: contactRepository.observeFreshestPresenceByContactId()
