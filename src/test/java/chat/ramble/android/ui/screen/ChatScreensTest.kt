package chat.ramble.android.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import chat.ramble.android.MainActivity
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.protocol.ContactShareLink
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

    /** Opens the demo node's primary channel and returns its conversation key. */
    private fun openPrimaryChannel(): String {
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
        return key
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Send").performClick()
    }

    private fun alfa(): String = runBlocking { koin.get<ContactRepository>().getByHex("ab01cd02").first().id }

    private fun openDm(contactId: String) {
        koin.get<PendingChatNavigation>().request(null, contactId)
        waitForNode(hasContentDescription("More"))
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

    @Test
    fun draftCannotBeSentOnceTheNodeDisconnects() {
        openPrimaryChannel()
        compose.onNode(hasSetTextAction()).performTextInput("still here")

        val nodeManager = koin.get<NodeManager>()
        runBlocking { nodeManager.disconnect(nodeManager.slots.value.single().node!!.id, explicit = true) }
        // The field greys out with the draft still in it.
        waitForNode(hasText("still here") and !isEnabled())
        compose.onNodeWithText("Send").assertIsNotEnabled()
    }

    @Test
    fun pickedMentionLeavesTheCursorAfterIt() {
        val key = openPrimaryChannel()
        // The handshake's nodes join the network's mention list once heard: Alfa answers a DM.
        openDm(alfa())
        send("hi")
        waitFor("Alfa heard") { runBlocking { alfa() in koin.get<ContactRepository>().observeNetworkIdsByContactId().first() } }
        koin.get<PendingChatNavigation>().request(key, null)
        waitForNode(hasText("Primary"))

        compose.onNode(hasSetTextAction()).performTextInput("@Alf")
        waitForNode(hasText("@Alfa Station"))
        compose.onNodeWithText("@Alfa Station").performClick()
        send("bring water")

        waitFor("mention stored") {
            runBlocking { koin.get<MessageRepository>().observeForChannel(key).first().any { it.body == "@ALFA bring water" } }
        }
    }

    @Test
    fun messageArrivingInAClosedChatShowsAsAPeekThatOpensIt() {
        openPrimaryChannel()
        // The demo radio answers a channel message a few seconds later; by then the DM is open.
        send("anyone there?")
        openDm(alfa())

        val network = runBlocking { koin.get<NetworkRepository>().getAll().single().name }
        waitForNode(hasText("$network (", substring = true))
        compose.onNode(hasText("$network (", substring = true)).performClick()
        waitForNode(hasText("anyone there?") and !hasSetTextAction())
    }

    @Test
    fun tracerouteAnsweredWhileItsDmIsOpenShowsItsHopsThere() {
        openPrimaryChannel()
        openDm(alfa())
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Traceroute").performClick()
        waitForNode(hasText("Traceroute Alfa Station", substring = true))

        // The demo radio answers a few seconds later; the open chat's row takes the hops.
        waitForNode(hasText("›"))
    }

    @Test
    fun contactLinkSentInTheChannelAddsTheContactFromItsCard() {
        val key = openPrimaryChannel()
        val zulu = Contact(id = "zulu", hexUserId = "1234abcd", longName = "Zulu Tower", protocol = NodeProtocol.MESHTASTIC)
        send("meet ${ContactShareLink.forContact(zulu)}")

        waitForNode(hasContentDescription("Add Zulu Tower"))
        compose.onNodeWithContentDescription("Add Zulu Tower").performClick()
        compose.onNodeWithText("Add").performClick()
        waitFor("contact added") { runBlocking { koin.get<ContactRepository>().getByHex("1234abcd").isNotEmpty() } }
        // Back in the chat, the card of the added contact opens it.
        koin.get<PendingChatNavigation>().request(key, null)
        waitForNode(hasContentDescription("Open Zulu Tower"))
    }

    @Test
    fun detailsOfAHashtagChannelMessageShowTheMessage() {
        val key = openPrimaryChannel()
        // The id as the APRS side gives a hashtag channel message; the demo radio has no APRS, so
        // the message is stored into the open channel.
        runBlocking {
            val nodeId = koin.get<NodeRepository>().getAll().single().id
            koin.get<MessageRepository>().insert(
                Message(id = "$nodeId:aprs:N0CALL-7>#hikers:12:1000", channelId = key, dmContactId = null, nodeId = nodeId,
                    fromContactId = alfa(), isOutgoing = false, body = "trail open", timestampMs = System.currentTimeMillis()),
            )
        }
        waitForNode(hasText("trail open"))
        compose.onNodeWithText("trail open").performTouchInput { longClick() }
        compose.onNodeWithText("Details").performClick()
        // The delete button shows only once the screen has found the message.
        waitForNode(hasText("Delete Message"))
    }

    @Test
    fun bulletinBodyShowsItsCard() {
        openPrimaryChannel()
        send("[NWS-WARN]101800z,SVR,WAZ033")
        waitForNode(hasText("Severe Warning"))
    }
}
