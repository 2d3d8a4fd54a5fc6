/*
 * Finds services on the local network through Android's NsdManager and streams each resolved one
 * as an MdnsServiceInfo. The public discover methods differ only in the DNS-SD type they search
 * and the NodeProtocol they put on results. All of them share one cold callbackFlow that starts
 * discovery when collected, resolves each found service to an address and port, and emits it.
 * Discovery ends when the collector cancels, or through stop(), which reaches only the most
 * recently started listener.
 */
package chat.ramble.connection.tcp

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import chat.ramble.domain.model.NodeProtocol

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * MdnsDiscovery discovers mesh nodes and KISS TNC devices on the local network
 * via Android NSD (Network Service Discovery / mDNS).
 */
class MdnsDiscovery(private val context: Context) {

    /**
     * Set each time a flow starts collecting, so with several flows active it refers only to the
     * latest one.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private fun getNsdManager(): NsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * Discover Meshtastic nodes advertising `_meshtastic._tcp.local.` service.
     */
    fun discoverMeshtastic(): Flow<MdnsServiceInfo> =
        discoverService("_meshtastic._tcp.", NodeProtocol.MESHTASTIC)

    /**
     * Discover MeshCore nodes advertising `_meshcore._tcp.local.` service.
     */
    fun discoverMeshCore(): Flow<MdnsServiceInfo> =
        discoverService("_meshcore._tcp.", NodeProtocol.MESHCORE)

    /**
     * Discover KISS TNC devices advertising `_kiss-tnc._tcp.local.` service.
     */
    fun discoverKissTnc(): Flow<MdnsServiceInfo> =
        discoverService("_kiss-tnc._tcp.", NodeProtocol.APRS)

    /**
     * Discover services advertising `_ramble-mn._tcp.local.`.
     */
    fun discoverMultiNode(): Flow<MdnsServiceInfo> =
        discoverService("_ramble-mn._tcp.", NodeProtocol.MESHTASTIC)

    private fun discoverService(serviceType: String, protocol: NodeProtocol): Flow<MdnsServiceInfo> =
        callbackFlow {
            // Only onServiceFound does anything, since the other callbacks are empty. Failed
            // starts and lost services therefore emit nothing and never close the flow, and the
            // same service can be emitted again if it is found again.
            // Older NsdManager versions accept one resolve at a time, so found services are
            // queued and resolved one after another.
            val pending = ArrayDeque<NsdServiceInfo>()
            var resolving = false

            fun resolveNext() {
                val next = synchronized(pending) {
                    if (resolving || pending.isEmpty()) return
                    resolving = true
                    pending.removeFirst()
                }
                // Resolve to get IP and port
                getNsdManager().resolveService(next, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        synchronized(pending) { resolving = false }
                        resolveNext()
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        synchronized(pending) { resolving = false }
                        resolveNext()
                        // host is deprecated on newer Android APIs. A service that resolves
                        // without an address is skipped rather than emitted.
                        @Suppress("DEPRECATION")
                        val host = serviceInfo.host?.hostAddress ?: return
                        // trySend never suspends, so it can be called from the NSD callback
                        // thread. If the buffer is full or the flow is closed, the item is
                        // silently dropped.
                        trySend(
                            MdnsServiceInfo(
                                host = host,
                                ipAddress = host,
                                port = serviceInfo.port,
                                name = serviceInfo.serviceName,
                                protocol = protocol
                            )
                        )
                    }
                })
            }

            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    synchronized(pending) { pending.addLast(serviceInfo) }
                    resolveNext()
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }

            discoveryListener = listener
            getNsdManager().discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)

            // Keeps the flow open until the collector cancels, then unregisters this listener.
            // runCatching absorbs the exception NsdManager throws if stop() has already
            // unregistered it.
            awaitClose {
                runCatching { getNsdManager().stopServiceDiscovery(listener) }
            }
        }

    suspend fun stop() {
        discoveryListener?.let {
            runCatching { getNsdManager().stopServiceDiscovery(it) }
        }
        // Cleared so that a second call to stop() does nothing.
        discoveryListener = null
    }
}
