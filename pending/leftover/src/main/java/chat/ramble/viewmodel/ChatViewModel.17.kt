/*
 * Sends a traceroute from the chat screen, routed by the context the saved state opened it with. A
 * channel context sends through the loaded slot's node and index. A direct-message context goes
 * through the shared contact-action dispatch.
 */
package chat.ramble.viewmodel

import androidx.lifecycle.SavedStateHandle
import chat.ramble.domain.repository.ContactRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class ChatViewModel(
    savedStateHandle: SavedStateHandle,
    private val contactRepository: ContactRepository,
) : BaseViewModel() {

    private val channelId: String? = savedStateHandle["channelId"]

    /**
     * Read only when no channelId exists, so at most one context is set and the channel branch
     * takes precedence.
     */
    private val dmContactId: String? = if (channelId == null) savedStateHandle["contactId"] else null

    // ---- Send dispatch ----

    private val _pendingContactAction = MutableStateFlow<PendingContactAction?>(null)

    // ---- Public actions ----

    fun sendTraceroute(toContactId: String, hopLimit: Int? = null) {
        viewModelScope.launch {
            val contact = contactRepository.getById(toContactId)
            if (contact == null) {
                logTraceroute(null, "no contact row for $toContactId")
                return@launch
            }
            if (channelId != null) {
                val slot = channel.value
                val assignment = slot?.assignment
                // Without a slot assignment there is no node or slot index to send on, so the
                // request is logged and dropped rather than queued.
                if (assignment == null) {
                    logTraceroute(null, "channel slot not loaded yet")
                    return@launch
                }
                performTracerouteSend(
                    contact = contact,
                    nodeId = assignment.nodeId,
                    channelIndex = assignment.slotIndex,
                    rememberNetworkId = null,
                    hopLimit = hopLimit,
                )
            } else if (dmContactId != null) {
                // Direct sends use no node, channel index 0 and the given meshSig as the
                // remembered network id; when an initial sync is needed, the request is stored in
                // _pendingContactAction instead.
                dispatchContactAction(
                    contact = contact,
                    purpose = ContactRoutePurpose.TRACEROUTE,
                    sendViaDirect = { meshSig -> performTracerouteSend(contact, null, 0, meshSig, hopLimit) },
                    onNeedsInitialSync = { _pendingContactAction.value = PendingContactAction.SendTraceroute(toContactId, hopLimit) },
                )
            } else {
                logTraceroute(null, "no channel and no DM context")
            }
        }
    }

}
