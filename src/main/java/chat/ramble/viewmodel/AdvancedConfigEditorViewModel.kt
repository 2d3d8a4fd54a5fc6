/*
 * Drives an editor for one node's device config as a state machine published through a StateFlow,
 * with one-shot outcomes sent on a separate SharedFlow. load asks NodeManager for the raw config,
 * reports read progress as Loading, and ends in Loaded holding both editable JSON and the raw
 * original. apply requires Loaded, diffs the edited JSON against that original, writes only the
 * changes, waits for the node to reboot while reconnecting it, then reloads. On failure, each path
 * falls back to an earlier state and emits an error event.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.connection.RebootPhase
import chat.ramble.connection.RebootWaiter
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class AdvancedConfigEditorViewModel(
    private val nodeId: String,
    private val nodeManager: NodeManager,
) : BaseViewModel() {

    sealed class State {
        object Idle : State()
        /** Progress of the config read: [received] of [total] parts. */
        data class Loading(val received: Int = 0, val total: Int = 29) : State()
        object Saving : State()
        data class Rebooting(
            val phase: RebootPhase,
            val elapsedSeconds: Int,
        ) : State()
        data class Loaded(
            val json: String,
            val original: DeviceConfigSerializer.RawDeviceConfig,
        ) : State()
    }

    /** One-shot signals, not part of [State]. */
    sealed class Event {
        /** Applying the edited config failed; the state returns to the loaded config. */
        data class SaveError(val message: String) : Event()

        /** Loading the config failed; the state returns to [State.Idle]. */
        data class LoadError(val message: String) : Event()

        /** The edited config was written to the node, or had no changes. */
        object Applied : Event()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * With no replay, events emitted while nothing collects are dropped; the buffer of four lets
     * emit return without waiting on slow collectors.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 4)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    fun load(forceRefresh: Boolean = false) {
        // Only a load already in progress is blocked; when apply calls load after a reboot the
        // state is Rebooting, so the reload goes ahead.
        if (_state.value is State.Loading) return
        _state.value = State.Loading()
        viewModelScope.launch {
            try {
                // The callback replaces Loading on every progress report, so a report of received
                // 3 and total 10 shows as Loading(3, 10).
                val raw = nodeManager.fetchDeviceConfig(nodeId, forceRefresh) { received, total ->
                    _state.value = State.Loading(received, total)
                }
                if (raw == null) {
                    _state.value = State.Idle
                    _events.emit(Event.LoadError("Node not connected or not Meshtastic"))
                    return@launch
                }
                _state.value = State.Loaded(
                    json = DeviceConfigSerializer.toJson(raw),
                    original = raw,
                )
            } catch (e: Exception) {
                _state.value = State.Idle
                _events.emit(Event.LoadError(e.message ?: "Failed to load config"))
            }
        }
    }

    /** Force a fresh read from the node. */
    fun refresh() = load(forceRefresh = true)

    fun apply(editedJson: String) {
        // Captured before switching to Saving so an empty diff or any failure can restore this
        // exact loaded config and its original.
        val loaded = _state.value as? State.Loaded ?: return
        _state.value = State.Saving
        viewModelScope.launch {
            try {
                val changes = DeviceConfigSerializer.computeChanges(loaded.original, editedJson)
                if (changes.isEmpty()) {
                    _state.value = loaded
                    _events.emit(Event.Applied)   // nothing to write
                    return@launch
                }
                nodeManager.applyDeviceConfig(nodeId, changes)
                _events.emit(Event.Applied)

                // Wait for the node to reboot and come back, reconnecting it and
                // reporting each phase.
                RebootWaiter.await(
                    { nodeManager.isConnected(nodeId) },
                    {
                        // The reconnect step drops the link, pauses one second, then connects
                        // again.
                        nodeManager.disconnect(nodeId, false)
                        delay(1_000)
                        nodeManager.connect(nodeId)
                    },
                    { phase, elapsed -> _state.value = State.Rebooting(phase, elapsed) },
                )

                // Re-read the whole config from the device. load() shows its failure
                // as a LoadError event.
                load(forceRefresh = false)
            } catch (e: Exception) {
                // If the write succeeded, Applied was already emitted, so a failure while waiting
                // for the reboot gives SaveError after Applied.
                _state.value = loaded
                _events.emit(Event.SaveError(e.message ?: "Failed to apply config"))
            }
        }
    }

    /**
     * Differs from refresh only in passing forceRefresh as false.
     */
    fun reset() = load()
}
