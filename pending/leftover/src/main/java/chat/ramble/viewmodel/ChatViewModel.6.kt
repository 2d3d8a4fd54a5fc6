/*
 * Finds which regions nearby MeshCore nodes report and exposes this conversation's channel and
 * environment-panel settings to the UI. Region discovery runs as one coroutine in stages: it lists
 * the nodes the radio has heard, asks up to six of them for their regions, and merges the replies
 * into a sorted candidate list. Progress goes into the shared region discovery state as Probing,
 * Querying and then Finished. Every setting change is written through the repositories in its own
 * coroutine, while the getters return state flows.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelEnvironmentPanel
import chat.ramble.domain.model.ChannelMapNode
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ChatViewModel(
    private val nodeManager: NodeManager,
    private val networkChannelRepository: NetworkChannelRepository,
    private val contactRepository: ContactRepository,
) : BaseViewModel() {

    /**
     * Holds the running discovery so that a restart or clearRegionDiscovery can cancel it.
     */
    private var regionDiscoveryJob: Job? = null

    /**
     * Returns without touching the discovery state when no MeshCore node is carried or it has no
     * MeshCore connection.
     */
    fun startRegionDiscovery() {
        val rawId = carryingMeshcoreNodeId.value ?: return
        val conn = nodeManager.getProtocol(rawId)?.meshcore ?: return
        // Cancels any earlier run first, so two runs never write the shared state at once.
        regionDiscoveryJob?.cancel()
        _regionDiscoveryState.value = RegionDiscoveryState.Probing(0)

        regionDiscoveryJob = viewModelScope.launch {
            // Hex ids of the nodes the radio knows, in the order they were listed.
            val heard = LinkedHashSet<String>()
            // Counts every listed entry, repeats included, so it can exceed the number of distinct
            // ids in heard.
            var listed = 0L
            // Returns only after both listings finish, so sources is built from the complete heard
            // set.
            coroutineScope {
                for (kind in listOf(1, 2)) {
                    conn.getAdvertList(since = null, kind = kind, cursorPayload = null).forEach {
                        heard.add(it.id)
                        listed++
                    }
                    // Reports the running count after each kind's listing, so the UI sees progress
                    // between the two calls.
                    _regionDiscoveryState.value = RegionDiscoveryState.Probing(listed.toInt())
                }
            }

            // Only the first six nodes with a known public key are asked.
            val sources = heard.mapNotNull { hex ->
                contactRepository.getByHex(hex).firstOrNull { it.publicKey != null }
                    ?.let { contact -> contact.publicKey?.let { Triple(hex, it, contact.displayName) } }
            }.take(6)

            // Region name -> display names of the nodes that reported it.
            val regionToContributors = LinkedHashMap<String, MutableList<String>>()
            var answered = 0
            var floodsUnscoped = false
            for ((index, source) in sources.withIndex()) {
                val (hex, publicKey, displayName) = source
                // The index is zero-based, so the first of four sources reports Querying(0, 4).
                _regionDiscoveryState.value = RegionDiscoveryState.Querying(index, sources.size)
                // Cleared when the request could not be sent; the remaining nodes are skipped then.
                var reachable = true
                // A timeout yields null while reachable stays true, so the node counts as
                // unanswered and the loop moves on to the next source.
                val reply = withTimeoutOrNull(12_000L) {
                    if (conn.sendRegionsRequest(publicKey)) {
                        conn.awaitRegions(hex)
                    } else {
                        reachable = false
                        null
                    }
                }
                // A failed send ends the querying stage, but the replies already collected are
                // still reported.
                if (!reachable) break
                if (reply != null) {
                    answered++
                    if (reply.floodsUnscoped) floodsUnscoped = true
                    for (name in reply.names) {
                        // A name reported by several nodes collects each of their display names,
                        // and a repeated display name is removed later by distinct.
                        regionToContributors.getOrPut(name) { ArrayList() }.add(displayName)
                    }
                }
            }

            // Read once at the end, so regions added while discovery runs are still compared with
            // this snapshot.
            val known = getMeshcoreRegions().value.toSet()
            // Sorting by alreadyAdded puts false before true, so new regions come first and each
            // group is ordered case-insensitively, e.g. "beta", "Zulu", then an existing "Alpha".
            val candidates = regionToContributors.entries.map { (name, contributors) ->
                DiscoveredRegion(name, contributors.distinct(), name in known)
            }.sortedWith(compareBy({ it.alreadyAdded }, { it.name.lowercase() }))

            // The fourth value counts heard nodes that were not asked, e.g. 10 heard with 4 usable
            // keys gives 6.
            _regionDiscoveryState.value = RegionDiscoveryState.Finished(
                candidates,
                heard.size,
                answered,
                heard.size - sources.size,
                floodsUnscoped
            )
        }
    }

    /** Adds the ticked discovered regions to the MeshCore region list. */
    fun addRegions(names: List<String>) {
        // An empty selection skips the save entirely.
        if (names.isEmpty()) return
        viewModelScope.launch {
            // distinct keeps the first occurrence, so existing regions keep their order and
            // duplicates among the new names are dropped.
            saveMeshcoreRegions((getMeshcoreRegions().value + names).distinct())
        }
    }

    /** Cancels any running discovery and returns to idle. */
    fun clearRegionDiscovery() {
        // Cancelling the job stops the coroutine at its next suspension point, so a running probe
        // or query does not go on to write Finished.
        regionDiscoveryJob?.cancel()
        regionDiscoveryJob = null
        _regionDiscoveryState.value = RegionDiscoveryState.Idle
    }

    /** Whether this conversation's channel rings on a received message. */
    fun getNotificationLevel(): StateFlow<ChannelNotificationLevel> = notificationLevel

    fun setNotificationLevel(level: ChannelNotificationLevel) {
        // Does nothing while no channel with a conversation is loaded.
        val id = channel.value?.conversation?.id ?: return
        viewModelScope.launch { networkChannelRepository.setNotificationLevel(id, level) }
    }

    /** Mesh mode for this conversation's channel. */
    fun getChannelMode(): StateFlow<ChannelMode> = channelMode

    /** True when this conversation is a telemetry-mesh group. */
    fun isTelemetryChannel(): StateFlow<Boolean> = isTelemetryChannel

    fun setChannelMode(mode: ChannelMode) {
        val id = channel.value?.conversation?.id ?: return
        viewModelScope.launch { networkChannelRepository.setMode(id, mode) }
    }

    /** On sets the telemetry mode, off clears it. */
    fun setTelemetryChannel(enabled: Boolean) {
        // Any mode other than TELEMETRY counts as off, and turning it off sets NONE.
        setChannelMode(if (enabled) ChannelMode.TELEMETRY else ChannelMode.NONE)
    }

    /** The map-able nodes on this channel. */
    fun getChannelPositions(): StateFlow<List<ChannelMapNode>> = channelPositions

    /** This channel's shareable key text. */
    fun getChannelKeyText(): StateFlow<String> = channelKeyText

    /** This channel's shareable slots. */
    fun getChannelShare(): StateFlow<ChannelShare> = channelShare

    /** The user's temperature unit preference. */
    fun getTemperatureUnit(): StateFlow<TemperatureUnit> = temperatureUnit

    /** The charting-radius filter, null = unlimited. */
    fun getEnvironmentRadiusKm(): StateFlow<Int?> = environmentRadiusKm

    /** The panel's empty message. */
    internal fun environmentEmptyNote(
        protocol: NodeProtocol?,
        radiusKm: Int?,
        heardAny: Boolean,
        placed: Boolean,
    ): String = when {
        // Branch order matters: placed is only checked when a radius is set, e.g. radius 25,
        // something heard and no own position gives this message.
        radiusKm != null && heardAny && !placed ->
            "No position is known for this node, so nothing can be charted within $radiusKm km. " +
                "Set the Charting Radius to Any to chart every report."
        // Reached when a radius is set and reports arrived, but none from within that distance.
        radiusKm != null && heardAny ->
            "No reports from within $radiusKm km yet. Widen the Charting Radius to include farther nodes."
        // With no radius, or nothing heard, the message depends only on the protocol.
        protocol == NodeProtocol.APRS ->
            "No weather reports have arrived yet. They appear as stations within range beacon them."
        else ->
            "No telemetry has arrived on this channel. Meshtastic nodes broadcast telemetry on " +
                "their primary channel, so a sensor has to use this channel as its primary for its " +
                "readings to show here."
    }

    fun getEnvironmentRadiusOptionsKm(): List<Int> = environmentRadiusOptionsKm

    /** Sets the charting-radius filter for the active conversation. */
    fun setEnvironmentRadiusKm(km: Int?) {
        // Keyed by the conversation key rather than the channel's conversation id, and null stores
        // the unlimited radius.
        val key = conversationKey.value ?: return
        viewModelScope.launch {
            networkChannelRepository.setEnvironmentRadiusKm(key, km)
        }
    }

    fun getEnvironmentPanel(): StateFlow<ChannelEnvironmentPanel> = environmentPanel

    /** Whether a flood position request is available on this channel. */
    fun getFloodPositionAvailable(): StateFlow<Boolean> = floodPositionAvailable

}
