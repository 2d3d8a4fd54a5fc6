/*
 * Turns stored mesh beacon offers into Detected Network rows by combining three flows: the offers,
 * the user's networks and a contact cache that the init collector fills. The items flow is the
 * shared upstream for listed and hasPending, and each uses WhileSubscribed(5_000), so work stops
 * five seconds after the last collector leaves. Ignore and unignore only write through the
 * repository, and rows change when observeAll emits again. beginAdd posts a prefill that stays in
 * the StateFlow until clearPrefill or clearInMemoryState resets it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DetectedNetworkItem
import chat.ramble.domain.model.MeshBeaconDerivation
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.buildDetectedNetworkItem
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MeshBeaconRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Drives the Detected Networks list. Derives the rendered rows from the stored [MeshBeaconOffer]s, the user's network list and the resolved
 * senders; exposes the listed subset, the pending signal, and the "Add network" prefill (a [Network]-shaped value).
 */
class MeshBeaconViewModel(
    private val beaconRepository: MeshBeaconRepository,
    private val networkRepository: NetworkRepository,
    private val contactRepository: ContactRepository,
) : BaseViewModel() {
    /**
     * Keyed by contact id. Each change re-runs the items combine, so a row gains its sender as
     * soon as that contact is resolved.
     */
    private val senderCache = MutableStateFlow<Map<String, Contact>>(emptyMap())

    /** Every derived Detected Network row, listed and ignored — recomputed as the offers, the user's networks or the resolved senders change. */
    private val items: StateFlow<List<DetectedNetworkItem>> =
        combine(beaconRepository.observeAll(), networkRepository.observeAll(), senderCache) { offers, userNets, senders ->
            val now = currentTimeMs()
            // The time is read once per emission, so every row built in one pass is stamped with
            // the same time.
            offers.map { offer ->
                val derived = MeshBeaconDerivation.derive(offer)
                val matched = if (derived.isResolved) {
                    // Only resolved derivations are matched, and the first matching Meshtastic
                    // network in list order wins when several match.
                    userNets.firstOrNull { it.protocol == NodeProtocol.MESHTASTIC && it.params.matches(derived.params) }
                } else {
                    null
                }
                // The sender stays null until the cache holds the contact. A later cache update
                // rebuilds the row.
                val sender = offer.lastSenderContactId?.let { senders[it] }
                buildDetectedNetworkItem(offer, derived, matched, sender, now)
            }
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Listed rows, not-ignored first then most-recently-heard. */
    val listed: StateFlow<List<DetectedNetworkItem>> =
        items
            .map { rows -> rows.filter { it.isListed }.sortedWith(compareBy<DetectedNetworkItem> { it.isIgnored }.thenByDescending { it.lastHeardMs }) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Whether any detected network is pending. */
    val hasPending: StateFlow<Boolean> =
        items
            .map { rows -> rows.any { it.isPending } }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private val _pendingPrefill = MutableStateFlow<Network?>(null)

    /** An "Add network" prefill (a [Network]-shaped value carrying the derived params + slot), or `null` when none is pending. */
    val pendingPrefill: StateFlow<Network?> = _pendingPrefill.asStateFlow()

    init {
        // Resolve the contacts of newly seen senders into the cache.
        viewModelScope.launch {
            // Because of distinctUntilChanged, lookups run only when the set of sender ids
            // changes, not on every offer update.
            beaconRepository.observeAll()
                .map { offers -> offers.mapNotNull { it.lastSenderContactId }.toSet() }
                .distinctUntilChanged()
                .collect { ids ->
                    val missing = ids - senderCache.value.keys
                    // Only uncached ids are looked up: with ids {a, b} and a already cached, only
                    // b is fetched.
                    if (missing.isEmpty()) return@collect
                    val resolved = missing.mapNotNull { contactRepository.getById(it) }
                    // Ids for which getById returns null stay uncached and are tried again only
                    // when the id set next changes.
                    if (resolved.isEmpty()) return@collect
                    // Merges with the existing map, so earlier senders are kept.
                    senderCache.value = senderCache.value + resolved.associateBy { it.id }
                }
        }
    }

    /** Marks the detected network as ignored, stamped with the current time. */
    fun ignore(beaconId: String) {
        viewModelScope.launch {
            // A non-null timestamp marks the beacon as ignored, and unignore writes null to clear
            // it.
            beaconRepository.setIgnored(beaconId, currentTimeMs())
        }
    }

    /** Clears the ignored mark of the detected network. */
    fun unignore(beaconId: String) {
        viewModelScope.launch { beaconRepository.setIgnored(beaconId, null) }
    }

    /**
     * Stages the "add it" action on a listed row: fetches its offer, derives the settings, and posts a one-time prefill.
     * No-op when the offer is missing or the network can't be rebuilt.
     */
    fun beginAdd(beaconId: String) {
        viewModelScope.launch {
            // Each call starts its own coroutine, so repeated calls each fetch the offer, and the
            // last one to finish sets the prefill.
            val offer = beaconRepository.getById(beaconId) ?: return@launch
            val derived = MeshBeaconDerivation.derive(offer)
            // An unresolved derivation posts nothing and leaves any earlier prefill in place.
            if (!derived.isResolved) return@launch
            // The name falls back to the preset name when the channel name is empty, and to an
            // empty string when there is no preset.
            _pendingPrefill.value = Network(
                id = "",
                protocol = NodeProtocol.MESHTASTIC,
                name = derived.channelName.ifEmpty { derived.presetName.orEmpty() },
                bandwidth = derived.bandwidthHz,
                spreadFactor = derived.spreadFactor,
                frequency = derived.frequencyHz,
                frequencySlot = derived.frequencySlot,
                region = derived.region,
                publicChannelName = derived.channelName,
                publicChannelPsk = derived.channelPsk,
                createdAtMs = currentTimeMs(),
            )
        }
    }

    /** Consumes the staged "Add network" prefill. */
    fun clearPrefill() {
        // A StateFlow replays its value to new collectors, so the prefill would be delivered again
        // until it is reset here.
        _pendingPrefill.value = null
    }

    /** Clears the resolved sender cache and any staged prefill. */
    fun clearInMemoryState() {
        // Once the cache is emptied, it refills only after the set of sender ids changes, because
        // the collector skips repeated sets.
        senderCache.value = emptyMap()
        _pendingPrefill.value = null
    }
}
