package chat.ramble.android.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import chat.ramble.android.MainActivity
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.PendingChatNavigation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat screen as the app opens a channel, over the demo radio. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest : MainActivityOverDemoRadio<MainActivity>() {
    // The screen's effects resume on the main thread as on a device, not on the radio's and the
    // database's worker threads that the default test dispatcher would resume them on.
    @get:Rule
    override val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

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

    // The mark that the radio's answer gives the message, where "Sending" showed before.
    private val deliveryMark: SemanticsMatcher =
        listOf(SendState.SENT, SendState.REPEATED, SendState.DELIVERED).mapNotNull { sendStateLabel(it) }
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
}
