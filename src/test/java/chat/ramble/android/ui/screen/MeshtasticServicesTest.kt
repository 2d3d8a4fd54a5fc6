/*
 * Exercises Meshtastic features end to end: MainActivity runs under Robolectric over the demo
 * radio, the app's Koin graph is seeded or driven directly, and each test polls repositories or
 * the Compose semantics tree until the expected outcome appears. Every test starts with
 * connectDemoNode, and networkOf holds a test until the node's handshake has placed it on a
 * network, both in storage and in a NodeManager slot. Work the app schedules on the main looper
 * moves only when a test idles that looper, which is why two tests step its clock by a second on
 * each poll.
 */
package chat.ramble.android.ui.screen

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import chat.ramble.android.MainActivity
import chat.ramble.connection.NodeManager
import chat.ramble.connection.PhonePositionPublisher
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.viewmodel.NetworkTestViewModel
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the Meshtastic protocol and the app's services do for the user, over the demo radio. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MeshtasticServicesTest : MainActivityOverDemoRadio<MainActivity>() {
    /**
     * Coroutines on the StandardTestDispatcher are queued rather than run eagerly, so they advance
     * only as the test scheduler is driven.
     */
    @get:Rule
    override val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** The node's network, once the handshake has bound it to one. */
    private fun networkOf(nodeId: String): String {
        // Read again on each poll, since the stored node can exist before the handshake assigns
        // its networkId.
        var networkId: String? = null
        waitFor("node on a network") {
            networkId = runBlocking { koin.get<NodeRepository>().getById(nodeId)?.networkId }
            // A stored networkId alone is not enough: a connected slot's node must also report
            // that network, so callers get the network the live session uses.
            networkId != null && koin.get<NodeManager>().slots.value.any { it.node?.networkId == networkId }
        }
        // The wait ends only after networkId was set, so the non-null assertion matches the loop's
        // exit condition.
        return networkId!!
    }

    @Test
    fun phoneFixIsSentToANodeThatTakesItsPositionFromThePhone() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The shadow application and LocationManager give the app a granted fine-location
        // permission, an enabled GPS provider and a last fix at 47.5, 8.25 stamped with the
        // current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(
                LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.5; longitude = 8.25; time = System.currentTimeMillis() },
            )
        }
        val nodeId = connectDemoNode()

        // The node is switched to take its position from the phone; getOrThrow fails the test at
        // once if the config call returned a failure.
        runBlocking { koin.get<NodeManager>().applyPositionConfig(nodeId, DeviceConfigSerializer.PositionMode.PHONE).getOrThrow() }
        // The app's publisher sees the node and follows the phone's location.
        waitFor("location updates for the node") {
            shadowOf(app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners().isNotEmpty()
        }
        // Its next round, without the four minutes' wait.
        koin.get<PhonePositionPublisher>().run { stop(); start() }

        // The fix counts as sent once an outgoing Position activity for the node carries
        // latitudeE7 475_000_000, which is 47.5 × 10^7; longitude is not checked.
        waitFor("phone fix sent to the node") {
            runBlocking { koin.get<ActivityRepository>().observeForNode(nodeId).first() }.any {
                it.isOutgoing && (it.payload as? ActivityPayload.Position)?.latitudeE7 == 475_000_000
            }
        }
    }

    @Test
    fun directMessageTheNodeCannotEncryptShowsTheKeyConflictNotice() {
        // Ramble holds two different keys for one address that the demo node holds none for.
        runBlocking {
            val contacts = koin.get<ContactRepository>()
            // Both contacts share hexUserId a1b2c3d4 and the long name but carry 32-byte keys
            // filled with 1 and with 2; lastSeenMs of 1 and 2 make c-new the more recently seen.
            for ((id, key) in listOf("c-old" to 1, "c-new" to 2)) {
                contacts.upsert(
                    Contact(id = id, publicKey = ByteArray(32) { key.toByte() }, hexUserId = "a1b2c3d4",
                        longName = "Ridge Walker", protocol = NodeProtocol.MESHTASTIC, lastSeenMs = key.toLong()),
                )
            }
        }
        // The returned network id is not used; the call only holds the test until the handshake is
        // done.
        networkOf(connectDemoNode())
        // Opens the DM pane for c-old, with no channel given.
        koin.get<PendingChatNavigation>().request(null, "c-old")
        // An enabled text field means the composer is ready to take input.
        waitForNode(hasSetTextAction() and isEnabled())

        compose.onNode(hasSetTextAction()).performTextInput("are you there?")
        compose.onNodeWithText("Send").performClick()

        // Matched as a substring because the notice holds more text than this phrase.
        val notice = hasText("Ramble holds two different ones", substring = true)
        waitForNode(notice)
        compose.onNode(notice).performClick()
        waitForNode(hasText("Which key for", substring = true))
        // A dialog still shown when the activity ends keeps its window's Compose busy in the next test.
        compose.onNodeWithText("Cancel").performClick()
        // The Cancel click alone does not prove the dialog left; the test waits until no node
        // shows its title text.
        waitFor("dialog closed") { compose.onAllNodes(hasText("Which key for", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun relayHeardOnAPacketIsPingedByTheNetworkTest() {
        val nodeId = connectDemoNode()
        val networkId = networkOf(nodeId)
        // Returns the first stored contact with that hex id, or null while none is stored yet.
        val byHex = { hex: String -> runBlocking { koin.get<ContactRepository>().getByHex(hex).firstOrNull() } }
        waitFor("demo contacts stored") { byHex("ab01cd02") != null && byHex("ab01cd04") != null }
        val alfa = byHex("ab01cd02")!!.id
        // Charlie was heard on this network before.
        val charlie = byHex("ab01cd04")!!
        runBlocking {
            // The presence record ties Charlie to this network and node at the current time, which
            // makes Charlie a relay heard before.
            koin.get<ContactRepository>().upsert(charlie, ContactNetworkPresence(charlie.id, networkId, nodeId, System.currentTimeMillis()))
        }
        // Alfa's answer to a direct message comes through Charlie; the network test's own probe
        // is repeated by Alfa, so Charlie is pinged only as a relay heard before.
        runBlocking { koin.get<NodeManager>().getProtocol(nodeId)!!.meshtastic!!.sendDirectMessage("ab01cd02", 0xAB01CD02L, "hi", null) }
        // The 0xAB01CD02L passed above is the same id as the hex string; any incoming message in
        // Alfa's DM thread counts as the answer.
        waitFor("answer from Alfa") {
            runBlocking { koin.get<MessageRepository>().observeForDm(alfa).first() }.any { !it.isOutgoing }
        }
        // The view model is resolved from Koin with the node id as its parameter.
        val networkTest = koin.get<NetworkTestViewModel> { parametersOf(nodeId) }

        networkTest.start()

        // Pings are read only while the state is Running; in any other state orEmpty leaves an
        // empty list and the wait goes on.
        waitFor("Charlie pinged") {
            // The test's clock runs on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            (networkTest.state.value as? NetworkTestViewModel.NetworkTestState.Running)?.pings.orEmpty()
                .any { it.contact.shortName == "CHRL" }
        }
    }

    @Test
    fun nodeInfoSentFromTheComposerShowsAnActivityRowThatOpensItsDetail() {
        val nodeId = connectDemoNode()
        val networkId = networkOf(nodeId)
        // Polled until the node has a channel assignment at slot index 0, which is taken as the
        // primary channel.
        var primary: String? = null
        waitFor("primary channel assigned") {
            primary = runBlocking { koin.get<ChannelAssignmentRepository>().getForNode(nodeId) }.firstOrNull { it.slotIndex == 0 }?.channelId
            primary != null
        }
        // Opens the primary channel's chat, whose id is built from the network and channel ids,
        // with no DM contact.
        koin.get<PendingChatNavigation>().request(NetworkChannel.idFor(networkId, primary!!), null)
        waitForNode(hasSetTextAction() and isEnabled())

        // The composer's button for our own node, labelled with the start of its long name.
        compose.onNodeWithText("Sim ").performClick()
        // The menu item is waited for before it is clicked, since it appears only after the button
        // press is handled.
        waitForNode(hasText("Send node info"))
        compose.onNodeWithText("Send node info").performClick()

        // The chat's activity stream settles on the main looper's clock.
        waitFor("activity row shown") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodes(hasText("Sent node info")).fetchSemanticsNodes().isNotEmpty()
        }
        // The activity row opens its detail, which must show the Node info heading and the Sent
        // direction.
        compose.onNodeWithText("Sent node info").performClick()
        waitForNode(hasText("Node info"))
        compose.onNodeWithText("Sent").assertExists()
    }
}
