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
}
