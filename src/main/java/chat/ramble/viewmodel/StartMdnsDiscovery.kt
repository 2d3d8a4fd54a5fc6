/*
 * Feeds mDNS discovery results into MultiNodeTcpCollector until the flow completes.
 */
package chat.ramble.viewmodel

suspend fun MultiNodeViewModel.startMdnsDiscovery() {
    // Discovery failures are swallowed
    runCatching {
        mdnsDiscovery.discoverMultiNode().collect(MultiNodeTcpCollector(this))
    }
}
