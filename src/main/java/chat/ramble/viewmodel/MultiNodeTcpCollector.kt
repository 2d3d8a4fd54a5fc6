/*
 * Records mDNS-discovered services, keeping one entry per host and port, newest last.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.tcp.MdnsServiceInfo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MultiNodeTcpCollector(
    private val model: MultiNodeViewModel
) : FlowCollector<MdnsServiceInfo> {
    override suspend fun emit(info: MdnsServiceInfo) {
        // Drop any entry with the same host and port, then append the new one
        model._discoveredTcp.update { list ->
            list.filterNot { it.host == info.host && it.port == info.port } + info
        }
    }
}
