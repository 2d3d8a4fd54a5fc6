package chat.ramble.connection

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.ramble.di.androidModule
import chat.ramble.di.sharedModule
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NodeRepository
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Connects nodes through the app's own NodeManager, built by the app's Koin modules, against the
 * in-memory demo radio (TCP host "demo") and a TCP port nothing listens on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NodeManagerConnectionTest {
    private lateinit var nodeManager: NodeManager
    private lateinit var contacts: ContactRepository
    private lateinit var nodes: NodeRepository

    @Before
    fun setUp() {
        val koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(sharedModule, androidModule)
        }.koin
        nodeManager = koin.get()
        contacts = koin.get()
        nodes = koin.get()
    }

    @After
    fun tearDown() {
        runBlocking {
            for (slot in nodeManager.slots.value) slot.node?.let { nodeManager.disconnect(it.id, explicit = true) }
        }
        // The manager's writers and watchers run on the app scope; they end with the test.
        nodeManager.appScope.cancel()
        if (GlobalContext.getOrNull() != null) stopKoin()
    }

    private fun addDemoNode(name: String, bindTo: String? = null): String = runBlocking {
        nodeManager.addNode(
            NodeProtocol.MESHTASTIC,
            ConnectionType.TCP,
            ConnectionParams.Tcp("demo", 4403),
            name,
            bindToNetworkId = bindTo,
        ).getOrThrow().id
    }

    private fun awaitState(nodeId: String, timeoutMs: Long = 15_000, test: (ConnectionState) -> Boolean): ConnectionState =
        runBlocking {
            withTimeout(timeoutMs) {
                nodeManager.slots.first { slots -> slots.any { it.node?.id == nodeId && test(it.state) } }
                    .first { it.node?.id == nodeId }.state
            }
        }

    @Test
    fun demoRadioConnectsAndStoresItsContacts() {
        val id = addDemoNode("Demo")

        awaitState(id) { it.isConnected }
        assertNotNull(nodeManager.getProtocol(id)?.meshtastic)
        // The demo radio's node list arrives with the handshake and is written as contacts.
        val stored = runBlocking {
            withTimeout(15_000) {
                while (contacts.getByHex("ab01cd02").isEmpty()) delay(50)
                contacts.getByHex("ab01cd02")
            }
        }
        assertEquals("Alfa Station", stored.first().displayName)
        assertTrue(runBlocking { nodes.getById(id) }!!.connectionState.isConnected)
    }

    @Test
    fun failedConnectBacksOffAndRetries() {
        // Every state the slot passes through, in order (an unconfined collector sees each one).
        val seen = mutableListOf<ConnectionState>()
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch {
            nodeManager.slots.collect { slots ->
                val state = slots.firstOrNull()?.state ?: return@collect
                synchronized(seen) { if (seen.lastOrNull() != state) seen += state }
            }
        }
        // A port that was free a moment ago refuses the connection.
        val port = ServerSocket(0).use { it.localPort }
        val id = runBlocking {
            nodeManager.addNode(
                NodeProtocol.MESHTASTIC,
                ConnectionType.TCP,
                ConnectionParams.Tcp("127.0.0.1", port),
                "Nowhere",
            ).getOrThrow().id
        }

        // After the first failure and its backoff (1 to 1.5 s) the job connects again.
        runBlocking {
            withTimeout(15_000) {
                while (synchronized(seen) { seen.dropWhile { it !is ConnectionState.Error }.none { it == ConnectionState.Connecting } }) {
                    delay(50)
                }
            }
        }
        recorder.cancel()
        val states = synchronized(seen) { seen.toList() }
        val failure = states.first { it is ConnectionState.Error } as ConnectionState.Error
        assertFalse(failure.parked)
        assertTrue(ConnectionState.Reconnecting in states.dropWhile { it !is ConnectionState.Error })
        assertNull(nodeManager.getProtocol(id))
    }

    @Test
    fun disconnectStopsTheSession() {
        val id = addDemoNode("Demo")
        awaitState(id) { it.isConnected }

        runBlocking { nodeManager.disconnect(id, explicit = true) }

        val slot = nodeManager.slots.value.first { it.node?.id == id }
        assertEquals(ConnectionState.Disconnected, slot.state)
        assertNull(slot.transport)
        assertNull(nodeManager.getProtocol(id))
        assertTrue(runBlocking { nodes.getById(id) }!!.userExplicitlyDisconnected)
        // The job is gone: nothing reconnects the node behind the user's back.
        runBlocking { delay(2_000) }
        assertEquals(ConnectionState.Disconnected, nodeManager.slots.value.first { it.node?.id == id }.state)
    }

    @Test
    fun newConnectionParamsRenameTheNodeInItsSlot() {
        val id = addDemoNode("Kitchen radio")
        awaitState(id) { it.isConnected }

        // The node settings pass the new host as the node's name.
        runBlocking { nodeManager.updateConnectionParams(id, ConnectionParams.Tcp("demo", 4404), "demo") }.getOrThrow()

        assertEquals("demo", nodeManager.slots.value.first { it.node?.id == id }.node!!.displayName)
    }

    @Test
    fun secondNodeOnTheSameNetworkIsRefused() {
        val first = addDemoNode("First")
        awaitState(first) { it.isConnected }
        // The first node's radio settings give it a network.
        val networkId = runBlocking {
            withTimeout(15_000) {
                while (nodes.getById(first)?.networkId == null) delay(50)
                nodes.getById(first)!!.networkId!!
            }
        }
        val second = addDemoNode("Second", bindTo = networkId)
        awaitState(second) { it.isConnected }
        // The bound second node now serves the network, so the first one was moved off it.
        awaitState(first) { it == ConnectionState.Disconnected }
        assertEquals(networkId, runBlocking { nodes.getById(second) }!!.networkId)

        // An automatic connect of the first node is refused while the second serves the network.
        runBlocking {
            nodeManager.connectNode(nodes.getById(first)!!)
            delay(1_000)
        }
        assertEquals(ConnectionState.Disconnected, nodeManager.slots.value.first { it.node?.id == first }.state)
        assertTrue(nodeManager.slots.value.first { it.node?.id == second }.state.isConnected)
    }
}
