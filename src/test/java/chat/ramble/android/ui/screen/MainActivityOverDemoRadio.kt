/*
 * Base class for tests of MainActivity over the demo radio. Each subclass supplies the compose
 * rule and its dispatcher, and this class adds the looper rule and the shared helpers.
 * connectDemoNode adds a node and blocks until it connects, while waitFor and waitForNode poll the
 * UI in real time. tearDown disconnects every node and cancels the node manager's app scope, then
 * stops Koin. That order matters because the manager is itself taken from Koin.
 */
package chat.ramble.android.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/** MainActivity with the demo radio connected; each test class gives the rule its effect dispatcher. */
abstract class MainActivityOverDemoRadio<A : ComponentActivity> {
    abstract val compose: AndroidComposeTestRule<ActivityScenarioRule<A>, A>

    /**
     * Read from the global context on every access rather than cached, so each test reaches the
     * graph that is running for it.
     */
    protected val koin get() = GlobalContext.get()

    @get:Rule(order = -2)
    val drainMainLooper = MainLooperDrain()

    @After
    fun tearDown() {
        // Fetched before stopKoin, after which the graph can no longer supply it.
        val nodeManager = koin.get<NodeManager>()
        runBlocking {
            for (slot in nodeManager.slots.value) slot.node?.let { nodeManager.disconnect(it.id, explicit = true) }
        }
        // The manager's writers and watchers run on the app scope; they end with the test.
        nodeManager.appScope.cancel()
        stopKoin()
    }

    /** Polls in real time: the demo radio and the database work on their own threads. */
    protected fun waitFor(what: String, check: () -> Boolean) {
        // The 20 s deadline is measured in wall-clock time, not on the compose clock.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Moves the compose clock forward one frame and then waits for idle, so pending
            // recompositions land before each check.
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
            if (check()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            // The 25 ms pause gives the radio's and database's threads time to make progress
            // between checks.
            Thread.sleep(25)
        }
    }

    protected fun waitForNode(matcher: SemanticsMatcher) =
        waitFor(matcher.description) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    protected fun connectDemoNode(): String = runBlocking {
        val nodeManager = koin.get<NodeManager>()
        val id = nodeManager.addNode(NodeProtocol.MESHTASTIC, ConnectionType.TCP, ConnectionParams.Tcp("demo", 4403), "Demo")
            .getOrThrow().id
        // Suspends until this id's slot reports that it is connected, and throws after 20 s.
        withTimeout(20_000) { nodeManager.slots.first { slots -> slots.any { it.node?.id == id && it.state.isConnected } } }
        id
    }
}
