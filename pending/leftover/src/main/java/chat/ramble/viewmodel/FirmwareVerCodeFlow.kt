package chat.ramble.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Firmware version code reported by the MeshCore protocol of the selected network.
 * Emits 0 when no network is selected, it has no protocol, or the protocol is not MeshCore.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val ChatViewModel.firmwareVerCodeFlow: Flow<Int>
    get() = selectedNetworkId.flatMapLatest { id ->
        if (id == null) flowOf(0)
        else nodeManager.getProtocol(id)?.meshcore?.firmwareVerCode ?: flowOf(0)
    }
