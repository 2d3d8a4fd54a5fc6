/*
 * Backs the settings screen: preference-backed flows and repository lists are exposed as
 * StateFlows, and maintenance actions (purges, backup export and import, full reset) run in
 * viewModelScope with their heavy work moved to Dispatchers.Default. The two purge counts are
 * shared state that only refreshPurgeCounts writes, and every action that can change them calls it
 * once its own work has finished. Results go back to the screen through callbacks after the
 * background step returns, and the isResetting flag keeps resets from overlapping.
 */
package chat.ramble.viewmodel

import chat.ramble.backup.BackupSection
import chat.ramble.backup.BackupImportResult
import chat.ramble.backup.ContactBackup
import chat.ramble.backup.MeshBackupCodec
import chat.ramble.backup.toNetwork
import chat.ramble.backup.toNode
import chat.ramble.connection.AppResetter
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.model.linkGroupsWithin
import chat.ramble.domain.preferences.ExperimentalPreferences
import chat.ramble.domain.preferences.LicensedPreferences
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.repository.BackupRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

// Settings screen's state and actions: the temperature & distance units,
// the experimental and licensed-protocol toggles, the live network and
// identity lists, the purge counts and the backup/reset actions.
class SettingsViewModel(
    private val networkRepository: NetworkRepository,
    identityRepository: IdentityRepository,
    private val contactRepository: ContactRepository,
    private val nodeRepository: NodeRepository,
    private val backupRepository: BackupRepository,
    private val nodeManager: NodeManager,
    private val unitPreferences: UnitPreferences,
    private val licensedPreferences: LicensedPreferences,
    private val experimentalPreferences: ExperimentalPreferences,
    private val appResetter: AppResetter,
) : BaseViewModel() {

    /**
     * Both unit flows are the preference objects' own flows, so values written through the setters
     * below show up here without further wiring.
     */
    val temperatureUnit = unitPreferences.temperatureUnit
    val distanceUnit = unitPreferences.distanceUnit

    // The opt-in gate for experimental features.
    val experimentalFeaturesEnabled = experimentalPreferences.enabled

    // Whether the licensed protocols are actually in force — requires BOTH
    // their own flag and the master experimental toggle above.
    val licensedProtocolsEnabled: StateFlow<Boolean> = combine(
        licensedPreferences.enabled,
        experimentalPreferences.enabled,
    ) { licensed, experimental -> licensed && experimental }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        licensedPreferences.enabled.value && experimentalPreferences.enabled.value,
    )

    // The operator's callsign.
    val callsign: StateFlow<String> = licensedPreferences.callsign

    // Live network lists, one per protocol.
    val meshtasticNetworks: StateFlow<List<Network>> =
        networkRepository
            .observeForProtocol(NodeProtocol.MESHTASTIC)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Like the other lists, this query stays collected until 5 seconds after the last subscriber
     * leaves, and shows an empty list until the repository first emits.
     */
    val meshcoreNetworks: StateFlow<List<Network>> =
        networkRepository
            .observeForProtocol(NodeProtocol.MESHCORE)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val aprsNetworks: StateFlow<List<Network>> =
        networkRepository
            .observeForProtocol(NodeProtocol.APRS)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Identities are only observed here; nothing in this class changes them.
     */
    val identities: StateFlow<List<Identity>> =
        identityRepository
            .observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Counts only (not the rows themselves) — the actual delete re-runs the
    // same cutoff/criteria on its own (see purgeStaleContacts/
    // purgeOrphanNodes) rather than deleting by a cached id list. Updated
    // by refreshPurgeCounts.
    private val _staleContactCount = MutableStateFlow(0)
    /**
     * Read-only view; only refreshPurgeCounts assigns the backing value.
     */
    val staleContactCount: StateFlow<Int> = _staleContactCount.asStateFlow()

    /**
     * Counts nodes that belong to no network, using the same criterion as the idsWithoutNetwork
     * query that purgeOrphanNodes deletes by.
     */
    private val _orphanNodeCount = MutableStateFlow(0)
    val orphanNodeCount: StateFlow<Int> = _orphanNodeCount.asStateFlow()

    /**
     * Set synchronously by resetAppData before its coroutine starts, so a second tap is rejected
     * at once.
     */
    private val _isResetting = MutableStateFlow(false)
    val isResetting: StateFlow<Boolean> = _isResetting.asStateFlow()

    fun setTemperatureUnit(unit: TemperatureUnit) {
        unitPreferences.setTemperatureUnit(unit)
    }

    fun setDistanceUnit(unit: DistanceUnit) {
        unitPreferences.setDistanceUnit(unit)
    }

    fun setExperimentalFeaturesEnabled(on: Boolean) {
        experimentalPreferences.setEnabled(on)
    }

    // Enables the licensed protocols with the given callsign and returns
    // LicensedPreferences.enable's result.
    fun enableLicensedProtocols(callsign: String): String? =
        licensedPreferences.enable(callsign)

    /**
     * Leaves the experimental toggle untouched, but licensedProtocolsEnabled turns false because
     * it needs both flags.
     */
    fun disableLicensedProtocols() {
        licensedPreferences.disable()
    }

    // Recounts both purge targets. Also called after each purge, import
    // and reset so the visible counts track reality.
    fun refreshPurgeCounts() {
        // Starts its own coroutine, so callers such as the purges do not wait for it and the
        // counts update a little later.
        viewModelScope.launch {
            withContext(Dispatchers.Default) {
                val staleContacts =
                    contactRepository.countStaleContacts(cutoffMs = staleCutoffMs())
                val orphanNodes = nodeRepository.countWithoutNetwork()
                // Assigning StateFlow.value from a Default thread is allowed, because StateFlow
                // values are thread-safe.
                _staleContactCount.value = staleContacts
                _orphanNodeCount.value = orphanNodes
            }
        }
    }

    // Deletes the contacts older than the stale cutoff, then recounts.
    fun purgeStaleContacts() {
        viewModelScope.launch {
            withContext(Dispatchers.Default) {
                // The delete recomputes the cutoff rather than reusing the one behind the last
                // count.
                contactRepository.deleteStaleContacts(cutoffMs = staleCutoffMs())
            }
            // Runs only after withContext has returned, so the recount sees the finished delete.
            refreshPurgeCounts()
        }
    }

    // Removes every node without a network through the NodeManager, one
    // at a time, then recounts.
    fun purgeOrphanNodes() {
        viewModelScope.launch {
            // Only the id lookup leaves the launching dispatcher; the removals below run on
            // viewModelScope's dispatcher.
            val ids = withContext(Dispatchers.Default) { nodeRepository.idsWithoutNetwork() }
            // Ids are removed in list order; an empty list skips straight to the recount.
            ids.forEach { nodeManager.removeNode(it) }
            refreshPurgeCounts()
        }
    }

    // The exported JSON waiting for the file picker's result on the
    // settings screen.
    var pendingExportJson: String? = null

    // Encodes the selected slice of the database as a JSON string and
    // hands it to [onReady].
    //
    // With both Contacts and Infrastructure off, no contact links are
    // exported at all.
    fun exportBackup(
        sections: Set<BackupSection>,
        onReady: (json: String) -> Unit,
    ) {
        val nodes = BackupSection.NODES in sections
        val networks = BackupSection.NETWORKS in sections
        val contacts = BackupSection.CONTACTS in sections
        val infrastructure = BackupSection.INFRASTRUCTURE in sections
        viewModelScope.launch {
            val json = withContext(Dispatchers.Default) {
                // exportContacts returns ordinary contacts and infrastructure as a pair; if
                // neither is wanted, the repository is not queried.
                val (exportedContacts, exportedInfrastructure) =
                    if (contacts || infrastructure) {
                        backupRepository.exportContacts()
                    } else {
                        emptyList<ContactBackup>() to emptyList<ContactBackup>()
                    }
                // Both lists are fetched together, so an unwanted half is discarded here; for
                // example, Contacts on and Infrastructure off keeps only the first list.
                val keptContacts = if (contacts) exportedContacts else emptyList()
                val keptInfrastructure = if (infrastructure) exportedInfrastructure else emptyList()

                // Keep only the link groups within the contacts that are
                // actually exported.
                val keptLinks = if (contacts || infrastructure) {
                    val links = backupRepository.exportContactLinks()
                    // Ids of everything actually exported are put in a HashSet for lookup. With
                    // Infrastructure off, the set holds only contact ids, so groups reaching
                    // infrastructure entries are tested against it by linkGroupsWithin.
                    val kept = (keptContacts + keptInfrastructure).mapTo(HashSet()) { it.id }
                    linkGroupsWithin(links, kept)
                } else {
                    emptyList()
                }

                // Networks and nodes are read only when their flags are set; an unchecked section
                // is encoded as an empty list.
                MeshBackupCodec.encode(
                    networks = if (networks) networkRepository.getAll() else emptyList(),
                    nodes = if (nodes) nodeRepository.getAll() else emptyList(),
                    contacts = keptContacts,
                    infrastructure = keptInfrastructure,
                    contactLinks = keptLinks,
                )
            }
            // Called on viewModelScope's dispatcher once encoding has finished; there is no catch,
            // so onReady is not reached if encoding throws.
            onReady(json)
        }
    }

    // Decodes a backup file's contents and imports it through
    // BackupRepository.importAtomic. Any failure is reported as an
    // unsuccessful result carrying a readable reason.
    fun importBackup(json: String, onResult: (BackupImportResult) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.Default) {
                try {
                    // A malformed file throws here, and the catch below turns that into a failed
                    // result.
                    val backup = MeshBackupCodec.decode(json)
                    val networks = backup.networks.map { it.toNetwork() }
                    val nodes = backup.nodes.map { it.toNode() }
                    // Ordinary contacts and infrastructure go into one list for the import, while
                    // the counts below still come from the separate decoded lists.
                    val contacts = (backup.contacts + backup.infrastructure)

                    backupRepository.importAtomic(
                        networks = networks,
                        nodes = nodes,
                        contacts = contacts,
                        contactLinks = backup.contactLinks,
                    )
                    // The counts are sizes of the decoded lists. A file with 3 contacts and 2
                    // infrastructure entries reports 3 and 2, although importAtomic received 5.
                    BackupImportResult(
                        success = true,
                        networkCount = networks.size,
                        nodeCount = nodes.size,
                        contactCount = backup.contacts.size,
                        infrastructureCount = backup.infrastructure.size,
                    )
                } catch (e: Exception) {
                    // Catches decode, mapping and import failures alike; if the exception has no
                    // message, the fixed fallback text is used.
                    BackupImportResult(
                        success = false,
                        errorMessage = e.message ?: "Could not read backup file",
                    )
                }
            }
            // Reached on both success and failure, and launched before onResult, so the counts
            // refresh either way.
            refreshPurgeCounts()
            onResult(result)
        }
    }

    // Resets all app data on Dispatchers.Default; ignored while a reset is
    // already running. The purge counts are refreshed and [onDone] runs
    // whether or not the reset succeeds.
    fun resetAppData(onDone: () -> Unit) {
        // The check and the set both happen on the caller's thread before any coroutine starts, so
        // a repeat call during a reset returns without effect.
        if (_isResetting.value) return
        _isResetting.value = true

        viewModelScope.launch {
            try {
                // If resetAll throws, the finally block still runs, and the exception then leaves
                // the launched coroutine.
                withContext(Dispatchers.Default) { appResetter.resetAll() }
            } finally {
                refreshPurgeCounts()
                // Cleared in finally so that a failed reset does not block later ones.
                _isResetting.value = false
                // Invoked after the flag is cleared, so onDone already sees isResetting as false.
                onDone()
            }
        }
    }

    /**
     * Example: at a current time of 1,000,000,000 ms, the cutoff is 1,000,000,000 − 604,800,000 =
     * 395,200,000 ms.
     */
    private fun staleCutoffMs(): Long =
        currentTimeMs() - STALE_CONTACT_AGE_MS

    /**
     * STALE_CONTACT_AGE_MS works out to 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms.
     */
    companion object {
        // One week.
        private const val STALE_CONTACT_AGE_MS = 7L * 24 * 60 * 60 * 1_000
    }
}
