package chat.ramble.android.ui.screen

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import chat.ramble.android.MainActivity
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.PendingChatNavigation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The chat and contact-detail screens as the app opens them, over the demo radio. */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val koin get() = GlobalContext.get()

    @After
    fun tearDown() {
        val nodeManager = koin.get<NodeManager>()
        runBlocking {
            for (slot in nodeManager.slots.value) slot.node?.let { nodeManager.disconnect(it.id, explicit = true) }
        }
        // The manager's writers and watchers run on the app scope; they end with the test.
        nodeManager.appScope.cancel()
        stopKoin()
    }

    /** Polls in real time: the demo radio and the database work on their own threads. */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (check()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(25)
        }
    }

    private fun waitForNode(matcher: SemanticsMatcher) =
        waitFor(matcher.description) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun connectDemoNode(): String = runBlocking {
        val nodeManager = koin.get<NodeManager>()
        val id = nodeManager.addNode(NodeProtocol.MESHTASTIC, ConnectionType.TCP, ConnectionParams.Tcp("demo", 4403), "Demo")
            .getOrThrow().id
        withTimeout(20_000) { nodeManager.slots.first { slots -> slots.any { it.node?.id == id && it.state.isConnected } } }
        id
    }

    private fun openPrimaryChannel() {
        val nodeId = connectDemoNode()
        val key = runBlocking {
            withTimeout(20_000) {
                var found: String? = null
                while (found == null) {
                    val networkId = koin.get<NodeRepository>().getById(nodeId)?.networkId
                    val primary = koin.get<ChannelAssignmentRepository>().getForNode(nodeId).firstOrNull { it.slotIndex == 0 }
                    // The stored conversation of the primary channel, as the network's channel list opens it.
                    found = if (networkId != null && primary != null) {
                        val conversations = koin.get<NetworkChannelRepository>().observeForNetwork(networkId).first()
                        (conversations.firstOrNull { it.channelId == primary.channelId } ?: conversations.firstOrNull())?.id
                    } else null
                    if (found == null) delay(50)
                }
                found
            }
        }
        koin.get<PendingChatNavigation>().request(key, null)
        // The composer is enabled once the channel's node is connected.
        waitForNode(hasSetTextAction() and isEnabled())
    }

    private val deliveryMark: SemanticsMatcher =
        SendState.entries.mapNotNull { sendStateLabel(it) }
            .map { hasContentDescription(it) }
            .reduce { a, b -> a or b }

    @Test
    fun sentChannelMessageAppearsWithItsDeliveryMark() {
        openPrimaryChannel()

        compose.onNode(hasSetTextAction()).performTextInput("hello mesh")
        compose.onNodeWithText("Send").performClick()

        val bubble = hasText("hello mesh") and !hasSetTextAction()
        waitForNode(bubble)
        waitForNode(deliveryMark)
    }

    @Test
    fun emptyOrBlankMessageCannotBeSent() {
        openPrimaryChannel()
        waitFor("input enabled") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Send").assertIsNotEnabled()
    }

    @Test
    fun mutingADemoContactFromItsDetailShowsItMuted() {
        connectDemoNode()
        val contactId = runBlocking {
            withTimeout(20_000) {
                val contacts = koin.get<ContactRepository>()
                while (contacts.getByHex("ab01cd02").isEmpty()) delay(50)
                contacts.getByHex("ab01cd02").first().id
            }
        }
        // The DM's overflow menu leads to the contact's detail.
        koin.get<PendingChatNavigation>().request(null, contactId)
        waitForNode(hasContentDescription("More"))
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Contact details").performClick()

        waitForNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Role")))
        val detailList = hasScrollToNodeAction()
        // Retried while the screen settles after the navigation.
        fun scrollTo(matcher: SemanticsMatcher) = waitFor("scrolled to ${matcher.description}") {
            runCatching { compose.onNode(detailList).performScrollToNode(matcher) }.isSuccess
        }
        scrollTo(hasText("Mute contact"))
        compose.onNodeWithText("Mute contact").performClick()

        waitForNode(hasText("Unmute contact"))
        waitFor("mute stored") {
            runBlocking { koin.get<ContactRepository>().getById(contactId)?.isMuted == true }
        }
        scrollTo(hasText("Muted"))
    }
}
