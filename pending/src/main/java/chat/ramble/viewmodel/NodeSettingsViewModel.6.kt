/*
 * Backs a settings screen for one node, chosen by the nodeId navigation argument. Each user action
 * runs in a coroutine on viewModelScope and calls the node manager, a repository or a
 * ChannelPlacement. Progress of radio overrides and channel-validation messages go into private
 * state flows. Channel input is always validated by ChannelInput before a slot write. Writes read
 * the node from a cached state flow, so they need the node to be loaded first.
 */
package chat.ramble.viewmodel

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshtastic.PositionPrecisionLimits
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class NodeSettingsViewModel(
    savedStateHandle: SavedStateHandle,
    application: Application,
) : BaseViewModel(application) {

    /**
     * A missing argument throws when the view model is built, so every later method can rely on a
     * non-null id.
     */
    private val nodeId: String = savedStateHandle.get<String>("nodeId")
        ?: error("NodeSettingsViewModel requires 'nodeId' argument")

    private val nodeManager: NodeManager = getKoin().get()
    private val nodeRepository: NodeRepository = getKoin().get()
    private val channelAssignmentRepository: ChannelAssignmentRepository = getKoin().get()
    private val networkChannelRepository: NetworkChannelRepository = getKoin().get()
    private val networkRepository: NetworkRepository = getKoin().get()
    private val hashtagResolver: chat.ramble.domain.crypto.HashtagResolver = getKoin().get()
    /**
     * Starts as null and stays subscribed for 5 seconds after the last collector leaves. Until the
     * repository emits, node-dependent writes are skipped.
     */
    private val node: StateFlow<Node?> = nodeRepository.observeById(nodeId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val placement = ChannelPlacement(nodeManager, hashtagResolver)

    private val _applyState = MutableStateFlow<ApplyState>(ApplyState.Idle)
    private val _editParamsError = MutableStateFlow<String?>(null)
    private val _channelWriteError = MutableStateFlow<String?>(null)

    fun deleteNetwork(id: String) {
        viewModelScope.launch { networkRepository.delete(id) }
    }

    /**
     * Removes the contacts belonging to [networkId], optionally keeping
     * favorites.
     */
    fun removeContactsForNetwork(networkId: String, preserveFavorites: Boolean) {
        viewModelScope.launch {
            nodeManager.removeContactsForNetwork(networkId, preserveFavorites)
        }
    }

    /** Tells the node manager that the radio takeover has been acknowledged. */
    fun acknowledgeRadioTakeover() {
        viewModelScope.launch {
            nodeManager.acknowledgeRadioTakeover(nodeId)
        }
    }

    fun applyRadioOverrides(codingRate: Int, txPower: Int, role: Int? = null) {
        viewModelScope.launch {
            // The state is set to Running before the manager call, so the screen shows progress
            // even if the write suspends for a long time.
            _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE, 0)
            // A success value of true means the connection is being re-established, so the flow
            // moves on to the reconnect wait. A success value of false ends with Done at once.
            nodeManager.applyRadioOverrides(nodeId, codingRate, txPower, role).fold(
                onSuccess = { reconnecting ->
                    if (!reconnecting) {
                        _applyState.value = ApplyState.Done
                        return@fold
                    }
                    _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.RECONNECTING, 0)
                    val fence = currentTimeMs()
                    val reconnected = withTimeoutOrNull(30_000) { awaitReconnect(fence) }
                    _applyState.value = if (reconnected != null) ApplyState.Done
                    else ApplyState.Error("Reconnect timed out")
                },
                onFailure = { e ->
                    _applyState.value = ApplyState.Error(e.message ?: "Apply failed")
                },
            )
        }
    }

    fun updateTcpParams(host: String, port: Int) {
        viewModelScope.launch { applyTcpParams(host, port) }
    }

    fun clearEditParamsError() { _editParamsError.value = null }

    fun setChannelNotificationLevel(assignmentId: String, level: ChannelNotificationLevel) {
        viewModelScope.launch {
            // The local named node holds the channel assignment, not a Node.
            val node = channelAssignmentRepository.getById(assignmentId) ?: return@launch
            val n = nodeRepository.getById(node.nodeId) ?: return@launch
            // A missing assignment, node or network id ends the call silently, with no error state
            // set.
            val networkId = n.networkId ?: return@launch
            // Looks up the per-network channel record, creating it if needed, so the level can be
            // stored even when no record existed before.
            val jc = networkChannelRepository.findOrCreate(networkId, node.channelId)
            networkChannelRepository.setNotificationLevel(jc, level)
        }
    }

    /**
     * Commit a validated channel write to [slotIndex] on [node].
     */
    private fun setChannelAt(slotIndex: Int, name: String, psk: ByteArray, positionPrecisionBits: Int? = null) {
        viewModelScope.launch {
            writeChannelAt(slotIndex, name, psk, positionPrecisionBits)
        }
    }

    /** Shared slot-write core for the add and edit flows. */
    private suspend fun writeChannelAt(slotIndex: Int, name: String, psk: ByteArray, positionPrecisionBits: Int? = null) {
        // Returns without writing if the node flow has not emitted yet.
        val node = node.value ?: return
        placement.writeChannelAt(node, slotIndex, name, psk, positionPrecisionBits)
    }

    /** Validate and add a Meshtastic channel (PSK input forms). */
    fun setMeshtasticChannelAt(
        slotIndex: Int,
        name: String,
        pskBase64: String,
        positionPrecisionBits: Int? = null,
    ) {
        // Clears any earlier message first, so a valid retry does not keep showing a stale error.
        _channelWriteError.value = null
        when (val result = ChannelInput.validateMeshtastic(name, pskBase64)) {
            is ChannelInput.Result.Invalid -> _channelWriteError.value = result.message
            is ChannelInput.Result.Ok -> setChannelAt(slotIndex, result.name, result.psk, positionPrecisionBits)
        }
    }

    /** Highest position precision allowed for this input's key and the node's firmware. */
    fun meshtasticMaxPrecisionBits(name: String, pskBase64: String): Int {
        // Uses the same validation as the write path, so the limit is computed from the exact key
        // that would be stored.
        val result = ChannelInput.validateMeshtastic(name, pskBase64)
        // Valid input gets a limit from the decoded key and the node's firmware version, which is
        // null if the node is not loaded. Invalid input gets the fixed value 15 without consulting
        // the node.
        return when (result) {
            is ChannelInput.Result.Ok -> PositionPrecisionLimits.maxBitsFor(result.psk, node.value?.firmwareVersion)
            is ChannelInput.Result.Invalid -> 15
        }
    }

    /** Key derived from [name], Base64-encoded. */
    fun meshtasticDerivedKeyBase64(name: String): String = ChannelInput.derivedKeyBase64(name)

    fun meshcoreDerivedKeyHex(name: String): String = ChannelInput.derivedKeyHex(name)

    fun meshcoreGenerateKeyHex(): String = ChannelInput.generateKeyHex()

}
