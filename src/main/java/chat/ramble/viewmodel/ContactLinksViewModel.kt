/*
 * Exposes the contacts linked to one contact and builds a link-picker state on demand.
 * linkedContacts follows the link repository and keeps sharing for five seconds after the last
 * subscriber leaves. openPicker starts a background load in which loadPicker gathers all contacts,
 * attached node ids, the freshest presence, recent inbound routes and link groups, and passes them
 * to buildLinkPicker. closePicker and each new openPicker cancel the pending load, so at most one
 * load can write picker.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.dedupeByHexUserId
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.repository.ContactLinkRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.util.currentTimeMs
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs the contact-info "Linked" summary and the link picker.
 */
class ContactLinksViewModel(
    private val contactId: String,
    private val contactLinkRepository: ContactLinkRepository,
    private val contactRepository: ContactRepository,
    private val pathObservationRepository: PathObservationRepository,
    private val nodeManager: NodeManager,
) : BaseViewModel() {

    /** The picker loads its candidate list fresh each time it opens, so a
     *  stale list from a previous opening can't sit behind the dialog. */
    private var pickerJob: Job? = null

    /** Contacts linked to this one. */
    val linkedContacts: StateFlow<List<Contact>> = contactLinkRepository
        .observeLinkedContacts(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means the picker is hidden or its candidate list is still loading.
     */
    private val _picker = MutableStateFlow<LinkPickerState?>(null)
    val picker: StateFlow<LinkPickerState?> = _picker.asStateFlow()

    /** Build the candidate list and show the picker. Runs off the main
     *  thread: the presence/reach/contact reads are db hops. */
    fun openPicker() {
        // Cancelling first stops an older load from finishing late and overwriting the newer
        // result.
        pickerJob?.cancel()
        _picker.value = null
        pickerJob = viewModelScope.launch { _picker.value = withContext(Dispatchers.Default) { loadPicker() } }
    }

    /**
     * Cancelling here also stops a load still in flight from reopening the picker after it was
     * closed.
     */
    fun closePicker() {
        pickerJob?.cancel()
        pickerJob = null
        _picker.value = null
    }

    fun link(otherId: String) {
        viewModelScope.launch { contactLinkRepository.link(contactId, otherId) }
    }

    fun unlink(otherId: String) {
        viewModelScope.launch { contactLinkRepository.unlink(otherId) }
    }

    private suspend fun loadPicker(): LinkPickerState {
        val all = contactRepository.getAll()
        // If this contact is missing from the full list, the picker gets EMPTY instead of failing.
        val current = all.firstOrNull { it.id == contactId } ?: return LinkPickerState.EMPTY
        // Keeps only non-empty node hex ids, lowercased with Locale.ROOT so that "AB12" becomes
        // "ab12" on any device locale.
        val attached = nodeManager.slots.value.mapNotNull { slot ->
            slot.node?.hexId?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)
        }.toSet()
        // first() takes one snapshot of the presence flow rather than keeping a subscription open.
        val freshest = contactRepository.observeFreshestPresenceByContactId().first()
        // Inbound routes seen within the last 30 days.
        val reach = pathObservationRepository.getDistinctInboundRoutesSince(
            currentTimeMs() - 2_592_000_000L,
        )
        // allContactsById indexes every contact, including any that dedupeByHexUserId dropped from the
        // candidates.
        return buildLinkPicker(
            subject = current,
            contacts = dedupeByHexUserId(all, freshest),
            allContactsById = all.associateBy { it.id },
            groups = contactLinkRepository.getGroups(),
            routes = reach,
            selfHexes = attached,
        )
    }
}
