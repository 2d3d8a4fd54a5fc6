/*
 * Builds a summary of one unknown repeater on a single network from three sources: a one-time
 * ledger read, the live contact list, and each contact's set of synced networks. The evidence
 * holder starts at null, so the summary stays null until loadEvidence stores a list. After that,
 * every change to contacts or sync sets rebuilds the summary on Dispatchers.Default. The derived
 * flows stop collecting upstream five seconds after their last subscriber leaves.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.PathLinkObservation
import chat.ramble.domain.relay.UnknownRepeaterSummary
import chat.ramble.domain.relay.buildUnknownRepeaterSummary
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.persistence.debounceAfterFirst
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * VM behind the unknown-repeater screen: the observed links touching one
 * `(networkId, prefix)` ghost, resolved against the contacts it could be.
 *
 * Evidence is a one-shot read of the ledger, not live-collected. The contact
 * list IS live, so an identity that appears mid-visit promotes the candidate
 * immediately. The contact emission is debounced 500ms after the first so a
 * burst of updates coalesces into a single derivation.
 * All derivation is [buildUnknownRepeaterSummary] in `:domain`.
 */
class UnknownRepeaterViewModel(
    private val networkId: String,
    prefix: String,
    private val contactRepository: ContactRepository,
    private val pathObservationRepository: PathObservationRepository,
    networkRepository: NetworkRepository,
) : BaseViewModel() {
    /**
     * Lowercasing means that prefixes "AB" and "ab" produce the same ref.
     */
    val ref = UnknownRepeaterRef(networkId = networkId, prefix = prefix.lowercase())

    /** Display label of the network this screen is scoped to, or "" if it is not found. */
    val networkLabel: StateFlow<String> = networkRepository.observeAll()
        .map { networks ->
            networks.find { it.id == networkId }?.displayLabel ?: ""
        }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * Null means the read has not finished yet, while an empty list means a finished read with no
     * rows, such as after a failure.
     */
    private val evidence = MutableStateFlow<List<PathLinkObservation>?>(null)

    /**
     * Only MESHCORE contacts can be candidates. distinctUntilChanged skips a filtered list that
     * equals the previous one, so the summary is not rebuilt for nothing.
     */
    val contacts: StateFlow<List<Contact>> = contactRepository.observeAll()
        .debounceAfterFirst(500)
        .map { list -> list.filter { it.protocol == NodeProtocol.MESHCORE } }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Which contacts are synced to THIS screen's network. A candidate must be
     * on this network, so contacts synced only to other networks are left out.
     */
    private val restrictToContactIds: Flow<Set<String>> = contactRepository
        .observeNetworkIdsByContactId()
        .map { byContact ->
            byContact.asSequence()
                .filter { (_, networkIds) -> networkId in networkIds }
                .map { (contactId, _) -> contactId }
                .toSet()
        }
        .distinctUntilChanged()

    /**
     * combine emits only after all three sources have each emitted at least once. Until then, and
     * until evidence is non-null, the summary holds its initial null.
     */
    val summary: StateFlow<UnknownRepeaterSummary?> = combine(
        evidence.filterNotNull(),
        contacts,
        restrictToContactIds,
    ) { observations, contactList, synced ->
        buildUnknownRepeaterSummary(
            ref = ref,
            inbound = observations,
            contacts = contactList,
            restrictToContactIds = synced,
            traceRecords = emptyList(),
        )
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    init {
        // Starting the read during construction means it runs once per ViewModel instance, whether
        // or not anything collects yet.
        loadEvidence()
    }

    private fun loadEvidence() {
        viewModelScope.launch {
            try {
                evidence.value = withContext(Dispatchers.Default) {
                    // The window is 2_592_000_000 ms, which is 30 × 24 × 3600 × 1000, so rows from
                    // the past 30 days relative to the current time are read.
                    pathObservationRepository.getForNetworksSince(
                        listOf(networkId),
                        // last 30 days
                        currentTimeMs() - 2_592_000_000L,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled viewModelScope ends the coroutine
                // instead of being logged as a failed read.
                throw e
            } catch (e: Exception) {
                println("UnknownRepeaterViewModel: evidence read failed: ${e.message}")
                // Setting an empty list instead of leaving null lets the summary still emit, built
                // from contacts alone, rather than staying null forever.
                evidence.value = emptyList()
            }
        }
    }
}
