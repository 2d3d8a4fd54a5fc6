/*
 * Keeps the app-wide list of unread conversations that a chat screen can peek at: one candidate
 * per network channel and per DM contact with unread inbound messages. Each ChatViewModel folds
 * these candidates into its own peek row with buildUnreadPeek, leaving out the open conversation.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.UnreadPeekItem
import chat.ramble.domain.model.UnreadPeekKind
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

/**
 * One shared instance; chat screens read [candidates] synchronously, so the list is collected
 * eagerly.
 */
class UnreadPeekViewModel(
    messageRepository: MessageRepository,
    networkChannelRepository: NetworkChannelRepository,
    contactRepository: ContactRepository,
) : BaseViewModel() {

    /** Unread conversations, network channels first, each with its unread count. */
    val candidates: StateFlow<List<UnreadPeekItem>> = combine(
        messageRepository.observeUnreadCountByChannel(),
        messageRepository.observeUnreadCountByDmContact(),
        networkChannelRepository.observeAll(),
        contactRepository.observeAll(),
    ) { byChannel, byContact, channels, contacts ->
        val channelItems = channels.mapNotNull { nc ->
            val unread = byChannel[nc.id] ?: 0
            if (unread <= 0) return@mapNotNull null
            UnreadPeekItem(
                kind = UnreadPeekKind.NETWORK,
                id = nc.networkId,
                unreadCount = unread,
                networkId = nc.networkId,
                conversationId = nc.id,
                targetChannelId = nc.id,
                targetDmContactId = null,
            )
        }
        // A DM counts only while its contact is still known.
        val knownContactIds = contacts.mapTo(HashSet()) { it.id }
        val dmItems = byContact.filter { (id, unread) -> unread > 0 && id in knownContactIds }.map { (id, unread) ->
            UnreadPeekItem(
                kind = UnreadPeekKind.DM,
                id = id,
                unreadCount = unread,
                networkId = null,
                conversationId = id,
                targetChannelId = null,
                targetDmContactId = id,
            )
        }
        channelItems + dmItems
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
}
