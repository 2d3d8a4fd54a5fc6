/*
 * Checks the activity detail screen against rows written through the app's real repositories and
 * database. setUp starts Koin with the shared and Android modules before each test, and tearDown
 * stops it afterwards, so every test gets a fresh graph. The first test saves a node, a contact
 * and a received position activity, then composes the screen inside that Koin. It waits for the
 * sender's name to load before checking the type, direction, hop and signal labels and the back
 * callback. The second test asks for an id that was never stored and waits for the not-found text.
 */
package chat.ramble.android.ui.screen

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import chat.ramble.di.androidModule
import chat.ramble.di.sharedModule
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NodeRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.compose.KoinContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The activity detail screen over the app's own Koin graph and database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivityDetailScreenTest {
    /**
     * JUnit applies rules with lower order values outside those with higher ones, and the compose
     * rule keeps the default of -1, so this rule wraps the whole compose rule.
     */
    @get:Rule(order = -2)
    val drainMainLooper = MainLooperDrain()

    @get:Rule
    val compose = createComposeRule()

    /**
     * Holds the graph that setUp started, which is handed to the composition explicitly further
     * down.
     */
    private lateinit var koin: Koin

    @Before
    fun setUp() {
        // startKoin fails while another context is still running, so this relies on tearDown
        // having stopped the previous test's graph.
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(sharedModule, androidModule)
        }.koin
    }

    @After
    fun tearDown() {
        // Ends the global context so that the next test's startKoin can run.
        stopKoin()
    }

    // KoinContext hands Compose this test's Koin, not the one the first test in the process started.
    @Suppress("DEPRECATION")
    @Test
    fun receivedActivityShowsItsSenderAndSignal() {
        // Blocks until all three rows are written, so the screen's first load already finds them;
        // the node and contact are saved before the activity that names them by id.
        runBlocking {
            koin.get<NodeRepository>().save(
                Node(id = "node1", protocol = NodeProtocol.MESHTASTIC, connectionType = ConnectionType.TCP,
                    displayName = "Base", shortName = "BASE", connectionParams = ConnectionParams.Tcp("demo", 4403), slotIndex = 0),
            )
            koin.get<ContactRepository>().upsert(
                Contact(id = "c1", hexUserId = "a1b2c3d4", longName = "Ridge Walker", protocol = NodeProtocol.MESHTASTIC),
            )
            koin.get<ActivityRepository>().insert(
                ActivityRecord(id = "a1", nodeId = "node1", fromContactId = "c1", packetType = ActivityType.POSITION,
                    timestampMs = 1_700_000_000_000L, hopStart = 3, hopLimit = 1, rxSnr = 6.5f),
            )
        }
        // Counts onBack calls, so the check below proves that a single click fires the callback
        // exactly once.
        var back = 0
        compose.setContent { KoinContext(koin) { ActivityDetailScreen(activityId = "a1", onBack = { back++ }) } }

        // The screen loads asynchronously, so this waits up to 10 s for the sender's long name,
        // found through fromContactId "c1", before it asserts the other labels.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ridge Walker")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Position").assertExists()
        compose.onNodeWithText("Received").assertExists()
        // With hopStart 3 and hopLimit 1, the expected text pairs 3 - 1 = 2 hops with the starting
        // limit of 3.
        compose.onNodeWithText("2 of 3").assertExists()
        // rxSnr 6.5f is expected with one decimal place and the dB unit.
        compose.onNodeWithText("6.5 dB").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, back)
    }

    @Suppress("DEPRECATION")
    @Test
    fun unknownActivityShowsNotFound() {
        // Nothing is inserted in this test, so the id "missing" cannot resolve to any record.
        compose.setContent { KoinContext(koin) { ActivityDetailScreen(activityId = "missing", onBack = {}) } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Activity not found")).fetchSemanticsNodes().isNotEmpty() }
    }
}
