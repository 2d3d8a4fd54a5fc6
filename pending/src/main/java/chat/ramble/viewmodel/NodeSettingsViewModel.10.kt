/*
 * Backs a settings screen for one node, identified by nodeId. Two StateFlows feed the UI: whether
 * this node has a stored own position, and whether MQTT uplink is allowed. okToMqtt uses
 * flatMapLatest, so it always reads the config of the ConnectionSlot currently emitted by slot.
 * The setter methods start coroutines on viewModelScope and pass their writes to helper methods.
 * Position writes and the identity batch run under NonCancellable, so a write that has started
 * finishes even if the screen's scope is cancelled. The nested types describe apply progress and
 * the channel editor's rows.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * nodeId is wrapped in NodeId for the ownPositions lookup but passed unwrapped to
 * forgetOwnPosition. Until the flows are collected, hasStoredOwnPosition reads false and okToMqtt
 * reads true. okToMqtt also falls back to true when the config has no device section.
 */
class NodeSettingsViewModel(
    private val nodeManager: NodeManager,
    private val slot: StateFlow<ConnectionSlot>,
    val nodeId: String,
) : BaseViewModel() {

    /** Whether the device currently has a stored position (enables "forget" action). */
    val hasStoredOwnPosition: StateFlow<Boolean> =
        nodeManager.ownPositions
            .map { positions -> positions.containsKey(chat.ramble.protocol.meshtastic.NodeId(nodeId)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Whether the device is allowed to uplink messages to MQTT. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val okToMqtt: StateFlow<Boolean> =
        slot.flatMapLatest { it.config }.map { it.device?.okToMqtt ?: true }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    // ── position ──────────────────────────────────────────────────────────────

    fun setLocationMode(mode: DeviceConfigSerializer.PositionMode) {
        viewModelScope.launch {
            // NonCancellable keeps applyLocationMode running to completion even if viewModelScope
            // is cancelled partway through. This avoids leaving a half-applied position config.
            withContext(NonCancellable) { applyLocationMode(mode) }
        }
    }

    /**
     * Set a fixed position.
     * All writes are cancellation-safe via [NonCancellable].
     */
    fun setFixedPosition(latitudeE7: Int, longitudeE7: Int, altitudeMeters: Int) {
        viewModelScope.launch {
            withContext(NonCancellable) {
                // Latitude and longitude are taken in E7 units, meaning degrees times 10^7. For
                // example, 47.5° is passed as 475000000.
                applyFixedPosition(latitudeE7, longitudeE7, altitudeMeters)
            }
        }
    }

    /** Set the device's location mode back to OFF. */
    fun resetPositionToOff() {
        // This goes through setLocationMode, so it uses the same NonCancellable write path as any
        // other mode change.
        setLocationMode(DeviceConfigSerializer.PositionMode.OFF)
    }

    /**
     * Batch-apply all identity section settings in one background job.
     * All enqueued writes are cancellation-safe via [NonCancellable].
     */
    @Suppress("LongParameterList")
    fun applyIdentitySection(
        identityId: String?,
        precisionBits: Int?,
        locationMode: DeviceConfigSerializer.PositionMode?,
        fixedLatE7: Int?,
        fixedLonE7: Int?,
        fixedAltM: Int,
        okToMqtt: Boolean? = null,
        onIdentityError: (String) -> Unit = {},
    ) {
        // An identity, fixed-position or location-mode change drops the link
        // while it is applied, so the whole section runs as one job.
        val hasFixedPosition = fixedLatE7 != null && fixedLonE7 != null
        // A fixed position counts only if both latitude and longitude are given; altitude alone
        // never triggers a write. For example, if only precisionBits=12 and okToMqtt=false are
        // set, needsRadioWrite is false.
        val needsRadioWrite = identityId != null || hasFixedPosition || locationMode != null
        launchQuietly("applyIdentitySection") {
            withContext(NonCancellable) {
                // Both flags are computed before the launch and passed in along with the raw
                // values. onIdentityError is passed through unchanged.
                applyIdentityChanges(
                    needsRadioWrite = needsRadioWrite,
                    identityId = identityId,
                    onIdentityError = onIdentityError,
                    precisionBits = precisionBits,
                    hasFixedPosition = hasFixedPosition,
                    fixedLatE7 = fixedLatE7,
                    fixedLonE7 = fixedLonE7,
                    fixedAltM = fixedAltM,
                    locationMode = locationMode,
                    okToMqtt = okToMqtt,
                )
            }
        }
    }

    /** Forget any stored on-device position. */
    fun forgetPosition() {
        // This job is not wrapped in NonCancellable, so cancelling viewModelScope can stop it.
        viewModelScope.launch { nodeManager.forgetOwnPosition(nodeId) }
    }

    // ── apply state ───────────────────────────────────────────────────────────

    /**
     * Apply progress exposed to the UI.
     *
     * [Running] carries the current phase and the seconds elapsed since the
     * apply started. [Done] and [Error] end an apply.
     */
    sealed class ApplyState {
        /**
         * Idle is the state before any apply has run.
         */
        object Idle : ApplyState()
        data class Running(
            val phase: NodeManager.ApplyNetworkPhase,
            val elapsedSeconds: Int,
        ) : ApplyState()
        object Done : ApplyState()
        /**
         * Error carries its message as a string for the UI to display.
         */
        data class Error(val message: String) : ApplyState()
    }

    // ── channel editor ────────────────────────────────────────────────────────

    // Snapshot of a single channel slot for the channel editor: its assignment,
    // channel and notification level.
    data class ChannelSlot(
        val assignment: ChannelAssignment,
        val channel: Channel,
        // Per-channel notification override; defaults to ALL.
        val notificationLevel: ChannelNotificationLevel = ChannelNotificationLevel.ALL,
    )

    // One row of the channel editor: the slot index, its current channel slot if
    // any, whether the slot is public, and its position precision bits.
    data class EditableChannelSlot(
        val slotIndex: Int,
        val current: ChannelSlot?,
        val isPublic: Boolean,
        val positionPrecisionBits: Int? = null,
    )

}
