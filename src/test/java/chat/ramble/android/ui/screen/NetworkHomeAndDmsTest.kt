/*
 * Two MainActivity tests over the demo radio. One sends a network test probe so that a packet is
 * heard, opens the packet feed from the network actions menu, and checks that Export as text puts
 * the packet's size and summary on the clipboard. The other stores a read DM from the demo
 * contact, marks the conversation unread through the DMs list's edit mode, and waits for an unread
 * count of 1.
 */
package chat.ramble.android.ui.screen

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import chat.ramble.android.MainActivity
import chat.ramble.connection.NodeManager
import chat.ramble.debug.PacketFeed
import chat.ramble.domain.model.Message
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.viewmodel.NetworkHomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network home's packet feed and the DM pane, from MainActivity over the demo radio. */
@RunWith(RobolectricTestRunner::class)
class NetworkHomeAndDmsTest : MainActivityOverDemoRadio<MainActivity>() {
    @get:Rule
    override val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun packetFeedListsADemoPacketAndExportsItAsText() {
        val nodeId = connectDemoNode()
        val nodes = koin.get<NodeRepository>()
        // The network id is read only after the handshake has stored it on the node.
        waitFor("the demo node's network") { runBlocking { nodes.getById(nodeId)?.networkId } != null }
        val networkId = runBlocking { nodes.getById(nodeId)!!.networkId!! }
        compose.runOnUiThread { koin.get<NetworkHomeViewModel>().selectNetwork(networkId) }
        // The demo radio acknowledges the message over the air, and the acknowledgement is a packet heard.
        runBlocking { koin.get<NodeManager>().getProtocol(nodeId)!!.meshtastic!!.sendNetworkTest(0) }
        // PacketFeed is filtered to this node's id; the first entry is the packet the screen must
        // show.
        waitFor("a packet heard") { PacketFeed.recent(setOf(nodeId)).isNotEmpty() }
        val packet = PacketFeed.recent(setOf(nodeId)).first()

        waitForNode(hasContentDescription("Network actions"))
        compose.onNodeWithContentDescription("Network actions").performClick()
        compose.onNodeWithText("Packet feed").performClick()
        // The row must carry both the summary and the size written in bytes with a B suffix.
        waitForNode(hasText(packet.summary.orEmpty(), substring = true) and hasText("${packet.sizeBytes}B", substring = true))
        compose.onNodeWithText("Export as text").performClick()

        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The exported line joins size and summary, for 12 bytes "12B" then a space and the
        // summary; the whole text is the failure message.
        assertTrue(text, text.contains("${packet.sizeBytes}B ${packet.summary}"))
    }

    @Test
    fun dmConversationMarkedUnreadShowsUnreadAgain() {
        val nodeId = connectDemoNode()
        val contacts = koin.get<ContactRepository>()
        waitFor("the demo contact ALFA") { runBlocking { contacts.getByHex("ab01cd02").isNotEmpty() } }
        val alfa = runBlocking { contacts.getByHex("ab01cd02").first() }
        runBlocking {
            // Inserted already read, so no unread count shows until the conversation is marked.
            koin.get<MessageRepository>().insert(
                Message(id = "dm1", channelId = null, dmContactId = alfa.id, nodeId = nodeId, fromContactId = alfa.id,
                    isOutgoing = false, body = "over", timestampMs = System.currentTimeMillis(), isRead = true),
            )
        }

        compose.onNodeWithText("DMs").performClick()
        waitForNode(hasText(alfa.displayName))
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText(alfa.displayName).performClick()
        compose.onNodeWithText("Mark unread").performClick()
        // A count of 1 means the read message is counted as unread again.
        waitForNode(hasText("1"))
    }
}
