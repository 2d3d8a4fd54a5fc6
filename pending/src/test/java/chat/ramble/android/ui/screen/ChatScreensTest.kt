package chat.ramble.android.ui.screen

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import chat.ramble.android.MainActivity
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.viewmodel.NodeListViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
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
        stopKoin()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        try {
            compose.waitUntil(20_000) { check() }
        } catch (e: Throwable) {
            throw AssertionError("timed out waiting for $what", e)
        }
    }

    private fun waitForNode(matcher: SemanticsMatcher) =
        waitFor(matcher.description) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun connectDemoNode(): String {
        koin.get<NodeListViewModel>().addNodeTcp(NodeProtocol.MESHTASTIC, "demo", 4403)
        var nodeId: String? = null
        waitFor("demo node connected") {
            nodeId = koin.get<NodeManager>().slots.value.firstOrNull {
                it.isConnected && (it.node?.connectionParams as? ConnectionParams.Tcp)?.host == "demo"
            }?.node?.id
            nodeId != null
        }
        return nodeId!!
    }

    private fun openPrimaryChannel() {
        val nodeId = connectDemoNode()
        var key: String? = null
        waitFor("primary channel assigned") {
            key = runBlocking {
                val networkId = koin.get<NodeRepository>().getById(nodeId)?.networkId
                val primary = koin.get<ChannelAssignmentRepository>().getForNode(nodeId).firstOrNull { it.slotIndex == 0 }
                if (networkId != null && primary != null) NetworkChannel.idFor(networkId, primary.channelId) else null
            }
            key != null
        }
        koin.get<PendingChatNavigation>().request(key, null)
        waitForNode(hasSetTextAction())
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
        var contactId: String? = null
        waitFor("demo contact stored") {
            contactId = runBlocking { koin.get<ContactRepository>().getByHex("ab01cd02").firstOrNull()?.id }
            contactId != null
        }
        // The DM's overflow menu leads to the contact's detail.
        koin.get<PendingChatNavigation>().request(null, contactId)
        waitForNode(hasContentDescription("More"))
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Contact details").performClick()

        val detailList = hasScrollToNodeAction() and hasAnyDescendant(hasText("Role"))
        waitForNode(detailList)
        compose.onNode(detailList).performScrollToNode(hasText("Mute contact"))
        compose.onNodeWithText("Mute contact").performClick()

        waitForNode(hasText("Unmute contact"))
        waitFor("mute stored") {
            runBlocking { koin.get<ContactRepository>().getById(contactId!!)?.isMuted == true }
        }
        compose.onNode(detailList).performScrollToNode(hasText("Muted"))
        assertTrue(compose.onAllNodes(hasText("Muted")).fetchSemanticsNodes().isNotEmpty())
    }
}
