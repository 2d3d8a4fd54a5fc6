/*
 * Holds the editing state for one network's channels and turns a batch of row edits into channel
 * writes. commitAll reads the current snapshot and checks each editable row against the network's
 * protocol. It publishes the errors it finds per row, and only when there are none does it write
 * the changes one by one, creating draft rows and renaming existing ones. The busy flag is set for
 * the duration of the writes, and after a successful run the drafts are cleared and the saved
 * counter is bumped. Channel order is stored separately in the app-state store under a key for
 * this network.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.ChannelOrder
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Edits a network's channels: stores their order and saves batches of
 * row edits, writing through the target node when there is one and
 * locally into the network's roster otherwise.
 */
class ChannelEditorViewModel(
    private val networkId: String,
    private val channelRepository: ChannelRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val appStateRepository: AppStateRepository,
) : BaseViewModel() {

    /**
     * Draft row entries, emptied after every batch that finishes without a validation or write
     * failure.
     */
    private val drafts = MutableStateFlow<List<String>>(emptyList())
    private val _writeError = MutableStateFlow<String?>(null)
    private val _rowErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _isBusy = MutableStateFlow(false)
    /**
     * Incremented on every successful commit, including one with no writes, so observers see each
     * save as a new value.
     */
    private val _savedTick = MutableStateFlow(0)

    fun setChannelOrder(conversationIds: List<String>) {
        // Not awaited by the caller; the encoded order replaces whatever was stored under this
        // network's key.
        viewModelScope.launch {
            appStateRepository.set(
                AppStateKeys.channelOrder(networkId),
                ChannelOrder.encode(conversationIds),
            )
        }
    }

    /**
     * Save several row edits as one batch in the background. Nothing is
     * written if any edit is invalid; the batch stops at the first failed write.
     */
    fun commitAll(edits: List<RowEdit>) {
        viewModelScope.launch {
            _writeError.value = null
            // Without a loaded network there is no protocol to validate against, so the batch is
            // dropped; the earlier write error has already been cleared by then.
            val protocol = snapshot().network?.protocol ?: return@launch
            val byId = snapshot().rows.associateBy { it.rowId }
            val errors = mutableMapOf<String, String>()
            val changes = edits.mapNotNull { edit ->
                val row = byId[edit.rowId] ?: return@mapNotNull null
                if (!row.isFieldsEditable) return@mapNotNull null
                val name = edit.name.trim()
                val keyText = edit.keyText.trim()
                // An untouched draft row is skipped rather than validated.
                if (row.isDraft && name.isEmpty() && keyText.isEmpty()) return@mapNotNull null
                when (val r = ChannelInput.validate(
                    protocol, edit.name, edit.keyText,
                )) {
                        // Any invalid field blocks the whole batch.
                        is ChannelInput.Result.Invalid -> {
                            errors[row.rowId] = r.message
                            null
                        }
                        is ChannelInput.Result.Ok ->
                            Triple(row, r.name, r.psk)
                    }
            }
            // Published even when empty, so errors from an earlier attempt disappear.
            _rowErrors.value = errors
            if (errors.isNotEmpty()) return@launch
            // Every edit was skipped, for example only blank drafts, and this counts as a
            // successful save with no writes.
            if (changes.isEmpty()) {
                drafts.value = emptyList()
                _savedTick.value++
                return@launch
            }
            _isBusy.value = true
            try {
                var failed = false
                // Writes run in order and edits saved before a failure are not undone; the drafts
                // and the tick stay unchanged so the batch can be retried.
                for ((row, name, psk) in changes) {
                    val saved = if (row.isDraft) {
                        createChannel(protocol, name, psk)
                    } else {
                        renameChannel(row, protocol, name, psk)
                    }
                    if (!saved) {
                        failed = true
                        break
                    }
                }
                if (!failed) {
                    drafts.value = emptyList()
                    _savedTick.value++
                }
            } finally {
                // Runs even if a write throws, so the busy flag does not stay true.
                _isBusy.value = false
            }
        }
    }

    /** Add a brand-new channel. With a target node it is written into a
     *  slot on that node; otherwise it's stored locally and linked into
     *  the network's roster. */
    private suspend fun createChannel(
        protocol: NodeProtocol,
        name: String,
        psk: ByteArray,
    ): Boolean {
        // Put onto the node's free slot (or its live slot) when a node is
        // targeted — otherwise fall back to find-or-create locally.
        val nodeId = targetNodeId()
        // Prefers a free slot, then the live slot. If neither is found, the local path below is
        // taken even though a node is targeted.
        val slotTarget = nodeId
            ?.let { freeSlotOn(it, protocol) ?: liveSlotOn(it) }
        return if (nodeId != null && slotTarget != null) {
            putOnNode(nodeId, protocol, slotTarget, name, psk)
        } else {
            // The local path always reports success after linking the channel into this network's
            // roster.
            val channel = channelRepository.findOrCreate(protocol, name, psk)
            networkChannelRepository.findOrCreate(networkId, channel.id)
            true
        }
    }

}
