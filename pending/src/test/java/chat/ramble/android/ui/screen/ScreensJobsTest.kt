package chat.ramble.android.ui.screen

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import chat.ramble.android.MainActivity
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.viewmodel.NetworkHomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The node, network and channel screens, driven from MainActivity over the app's own Koin graph. */
@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun addedDemoNodeOverTcpConnects() {
        waitFor(hasText("Add node"))
        compose.onNodeWithText("Add node").performClick()
        waitFor(hasText("Add Node"))
        compose.onNodeWithText("TCP").performClick()
        field("Host").performTextInput("demo")
        compose.onNodeWithText("Connect").performClick()
        val nodeManager = GlobalContext.get().get<NodeManager>()
        compose.waitUntil(15_000) { nodeManager.slots.value.any { it.isConnected } }
        // The screen went back to the home screen once the node was added.
        waitFor(hasText("Contacts"))
    }

    @Test
    fun networkCreatedInNetworksScreenIsListed() {
        waitFor(hasText("Settings"))
        compose.onNodeWithText("Settings").performClick()
        waitFor(hasText("Networks"))
        compose.onAllNodes(hasText("Networks"))[0].performClick()
        waitFor(hasText("Meshtastic Networks"))
        compose.onNodeWithContentDescription("Add network").performClick()
        waitFor(hasText("Add Network"))
        field("Name").performTextReplacement("Hikers")
        compose.onNodeWithText("Save").performClick()
        waitFor(hasText("Hikers"))
    }

    @Test
    fun channelAddedInTheEditorIsListed() {
        runBlocking {
            GlobalContext.get().get<NetworkRepository>()
                .upsert(Network(id = "n1", protocol = NodeProtocol.MESHCORE, name = "Valley", createdAtMs = 1L))
        }
        compose.runOnUiThread { GlobalContext.get().get<NetworkHomeViewModel>().selectNetwork("n1") }
        waitFor(hasText("Valley"))
        compose.onNodeWithContentDescription("Network actions").performClick()
        compose.onNodeWithText("Channels").performClick()
        waitFor(hasText("Valley Channels"))
        compose.onNodeWithContentDescription("Add channel").performClick()
        field("Name").performTextInput("#hikers")
        compose.onNodeWithText("Add").performClick()
        waitFor(hasText("#hikers"))
    }
}
