package chat.ramble.android.ui.screen

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import chat.ramble.android.MainActivity
import chat.ramble.connection.multinode.MultiNodeManager
import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.preferences.ExperimentalPreferences
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.stub.MultiNodeStandIn
import chat.ramble.viewmodel.MultiNodeViewModel
import chat.ramble.viewmodel.NetworkHomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The multi-node screens from MainActivity, against the stand-in device on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MultiNodeScreenTest : MainActivityOverDemoRadio<MainActivity>() {
    @get:Rule
    override val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Created per test instance; its listening port is read from device.port when the form is
     * filled and when the link is built.
     */
    private val device = MultiNodeStandIn(0)

    @After
    fun stopDevice() = device.close()

    /**
     * Only id, name and frequency vary; bandwidth 250 kHz, SF 11 and createdAtMs 1 are the same
     * for every test network.
     */
    private fun network(id: String, name: String, frequency: Long) = Network(
        id = id, protocol = NodeProtocol.MESHTASTIC, name = name, createdAtMs = 1L,
        frequency = frequency, bandwidth = 250_000, spreadFactor = 11,
    )

    /** Shows [network] at home, then Add node → Multi-node → Connect by address → Join. */
    private fun joinOverStandIn(network: Network) {
        runBlocking { koin.get<NetworkRepository>().upsert(network) }
        // Experimental features are switched on before the UI flow starts.
        koin.get<ExperimentalPreferences>().setEnabled(true)
        // Selecting the network runs on the UI thread, so the home screen shows it before the node
        // row is pressed.
        compose.runOnUiThread { koin.get<NetworkHomeViewModel>().selectNetwork(network.id) }
        waitForNode(hasText(network.name))
        compose.onNodeWithText("No node").performClick()
        waitForNode(hasText("Add node"))
        compose.onNodeWithText("Add node").performClick()
        waitForNode(hasText("Multi-node"))
        compose.onNodeWithText("Multi-node").performClick()
        waitForNode(hasText("Connect by address"))
        // Fields are found by label plus a set-text action, and replaced rather than typed into,
        // so any prefilled value is overwritten.
        compose.onNode(hasSetTextAction() and hasText("Address")).performTextReplacement("127.0.0.1")
        compose.onNode(hasSetTextAction() and hasText("Port")).performTextReplacement("${device.port}")
        // Scrolled into view first, as the buttons may lie below the visible area.
        compose.onNodeWithText("Connect").performScrollTo().performClick()
        waitForNode(hasText("Join ${network.name}"))
        compose.onNodeWithText("Join ${network.name}").performScrollTo().performClick()
        // Joining is complete once any stored node carries this network's id.
        waitFor("a node on ${network.name}") {
            runBlocking { koin.get<NodeRepository>().getAll().any { it.networkId == network.id } }
        }
    }

    /** The network's node picker offers the device; its screen lists the device's one slot. */
    private fun openDeviceFromNodePicker() {
        waitForNode(hasText("Multi-node stand-in"))
        // The device name can match more than one node, so the first is clicked.
        compose.onAllNodes(hasText("Multi-node stand-in"))[0].performClick()
        waitForNode(hasText("Multi-node stand-in · stand-in"))
        compose.onNodeWithText("Multi-node stand-in · stand-in").performClick()
        // One slot in use confirms the single join reached the device's slot list.
        waitForNode(hasText("1 of 4 slots in use"))
    }

    @Test
    fun joinedNetworkIsListedAsTheDevicesSlot() {
        // 869.525 MHz, which the slot carries as a float in MHz, keeps the slot's node on Hikers.
        joinOverStandIn(network("n1", "Hikers", 869_525_000))
        openDeviceFromNodePicker()
        compose.onNodeWithText("In Ramble").assertExists()
        // Exactly one node and one network are stored, both n1: the join created nothing extra.
        assertEquals(listOf("n1"), runBlocking { koin.get<NodeRepository>().getAll().map { it.networkId } })
        assertEquals(listOf("n1"), runBlocking { koin.get<NetworkRepository>().getAll().map { it.id } })
    }

    @Test
    fun twoSlotDevicesSettingsShowBothSlots() {
        joinOverStandIn(network("n1", "Hikers", 869_500_000))
        // Two joins over the same device, on different frequencies, fill two slots.
        joinOverStandIn(network("n2", "Valley", 906_875_000))
        val slotNodeIds = runBlocking { koin.get<NodeRepository>().getAll().map { it.id } }
        // Valley's node, from its node picker, opens its settings; the picker names both slots' nodes.
        waitForNode(hasText("Multi-node stand-in"))
        compose.onAllNodes(hasText("Multi-node stand-in"))[0].performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        // Each stored node id must appear in the settings.
        for (id in slotNodeIds) waitForNode(hasText(id))
    }

    @Test
    fun removedSlotLeavesTheList() {
        joinOverStandIn(network("n1", "Hikers", 869_500_000))
        openDeviceFromNodePicker()
        compose.onNodeWithContentDescription("Remove slot").performClick()
        compose.onNodeWithText("Remove").performClick()
        // The count falls to 0 of 4, and the In Ramble marker leaves with the slot.
        waitForNode(hasText("0 of 4 slots in use"))
        compose.onNodeWithText("In Ramble").assertDoesNotExist()
    }

    @Test
    fun sessionOfADoubleConnectClosesAfterTheModelIsCleared() {
        val link = MultiNodeLink.tcp("127.0.0.1", device.port)
        val model = koin.get<MultiNodeViewModel>()
        // A double tap on Connect: the second connect starts while the first is still opening.
        compose.runOnUiThread { model.connect(link); model.connect(link) }
        // Waiting for Connected shows that the two overlapping connects settled on one connected
        // state.
        waitFor("the device connected") { model.state.value is MultiNodeViewModel.State.Connected }
        // onCleared is called by hand on the UI thread, as the view model store would call it when
        // the screen goes away.
        compose.runOnUiThread { model.onCleared() }
        val sessions = koin.get<MultiNodeManager>().sessions
        // peek returns null once the manager no longer holds a session for the link; the wait
        // covers the linger before it closes.
        waitFor("the session closed after its linger") { runBlocking { sessions.peek(link) } == null }
    }
}
