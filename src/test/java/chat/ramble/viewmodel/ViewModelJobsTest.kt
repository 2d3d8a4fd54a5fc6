/*
 * Drives the node list, channel editor, contact, node settings, settings and network map view
 * models, each resolved from Koin as the app builds it. They run against the demo radio and the
 * app's repositories. Tests seed data through repositories, call one view model action, then poll
 * with eventually(), which idles the main looper and reruns a check for up to 15 seconds.
 * Collectors on the observer scope keep state flows current. tearDown disconnects every slot,
 * cancels the NodeManager's scope and stops Koin, so that the next test's application starts with
 * fresh state.
 */
package chat.ramble.viewmodel

import android.os.Looper
import chat.ramble.backup.BackupImportResult
import chat.ramble.backup.BackupSection
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NeighborEdgeObservation
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlowNodeKind
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.PathObservationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view models as the app's Koin modules build them, driven against the demo radio. */
@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    /**
     * A getter, so each access reaches the Koin instance started for the running test's
     * application, not one kept from an earlier test.
     */
    private val koin get() = GlobalContext.get()

    /** Keeps a view model's shared flows subscribed, as its screen does. */
    private val observer = CoroutineScope(Dispatchers.Default)

    @After
    fun tearDown() {
        // The flow collectors go first, before the sessions and Koin they read from are torn down.
        observer.cancel()
        // The app's NodeManager runs its sessions on its own scope, which outlives Koin: the demo
        // session is ended here so that it cannot reach into the next test's application.
        val nodeManager = GlobalContext.get().get<chat.ramble.connection.NodeManager>()
        // Every slot that still has a node is disconnected with explicit = true inside
        // runBlocking, so the sessions have ended before appScope is cancelled.
        runBlocking {
            for (slot in nodeManager.slots.value) slot.node?.let { nodeManager.disconnect(it.id, explicit = true) }
        }
        nodeManager.appScope.cancel()
        // RambleApplication starts Koin for each test's application; the next one starts it anew.
        stopKoin()
    }

    /**
     * Same loop as in ChatViewModelJobsTest but with a 15-second deadline: idle the main looper,
     * run the check, sleep 25 ms, and throw on timeout.
     */
    private fun eventually(what: String, check: suspend () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runBlocking { check() }) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Adds a Meshtastic TCP node at demo:4403 and returns its id once its slot is connected and no
     * longer syncing.
     */
    private fun connectDemoNode(): String {
        koin.get<NodeListViewModel>().addNodeTcp(NodeProtocol.MESHTASTIC, "demo", 4403)
        val nodeManager = koin.get<NodeManager>()
        var nodeId: String? = null
        eventually("demo node connected") {
            // Connected and done syncing: the app counts a slot still in its handshake as not connected.
            nodeId = nodeManager.slots.value.firstOrNull {
                it.isConnected && !it.isSyncing && (it.node?.connectionParams as? ConnectionParams.Tcp)?.host == "demo"
            }?.node?.id
            nodeId != null
        }
        return nodeId!!
    }

    @Test
    fun addingTcpNodeWithHostDemoConnectsIt() {
        val nodeId = connectDemoNode()
        // The connected node must also have been stored in the NodeRepository.
        assertNotNull(runBlocking { koin.get<NodeRepository>().getById(nodeId) })
    }

    @Test
    fun channelAddedInEditorIsWrittenToTheNode() {
        val nodeId = connectDemoNode()
        var networkId: String? = null
        // The editor is built for a network, so the test waits until the node has been bound to
        // one.
        eventually("node bound to a network") {
            networkId = koin.get<NodeRepository>().getById(nodeId)?.networkId
            networkId != null
        }
        val editor = koin.get<ChannelEditorViewModel> { parametersOf(networkId!!) }
        // Without a collector the editor's network flow would not be observed here, and the wait
        // below reads its value.
        observer.launch { editor.network.collect {} }
        eventually("editor loaded its network") { editor.network.value != null }
        // The key comes from the editor's own generator; the check below looks for the name
        // "Hikers" among the channels assigned on the node.
        editor.addChannel("Hikers", editor.generateKey(), ChannelNotificationLevel.ALL)
        val channels = koin.get<ChannelRepository>()
        eventually("channel Hikers assigned on the node") {
            koin.get<ChannelAssignmentRepository>().getForNode(nodeId)
                .any { channels.getById(it.channelId)?.name == "Hikers" }
        }
    }

    @Test
    fun contactMuteAndBlockPersist() {
        val contacts = koin.get<ContactRepository>()
        runBlocking { contacts.upsert(Contact(id = "c-mute", hexUserId = "a1b2c3d4", protocol = NodeProtocol.MESHTASTIC)) }
        // Muting goes through the contact detail view model and blocking through the list view
        // model; both must end up on the same stored contact.
        koin.get<ContactDetailViewModel> { parametersOf("c-mute") }.setMuted(true)
        koin.get<ContactListViewModel>().setBlocked("c-mute", true)
        eventually("contact muted and blocked") {
            contacts.getById("c-mute")?.let { it.isMuted && it.isBlocked } == true
        }
    }

    @Test
    fun tappingTheSankeyLinkToAKnownHopWalksToItsContact() {
        val contacts = koin.get<ContactRepository>()
        runBlocking {
            contacts.upsert(Contact(id = "c-far", hexUserId = "a1b2c3d4", protocol = NodeProtocol.MESHTASTIC))
            contacts.upsert(Contact(id = "c-hop", hexUserId = "11223344", protocol = NodeProtocol.MESHTASTIC))
            // One inbound path on network net-x, with the single hop 11223344, is recorded for
            // c-far; that hop's hex id is the one stored for c-hop.
            koin.get<PathObservationRepository>().record(
                "c-far", PathDirection.INBOUND, TimestampedPath(listOf("11223344"), System.currentTimeMillis()), "net-x",
            )
        }
        val vm = koin.get<ContactDetailViewModel> { parametersOf("c-far") }
        observer.launch { vm.expandedPathFlow.collect {} }
        // The link leaving the contact ends at the hop, which is the contact c-hop.
        eventually("link from the contact walks to c-hop") {
            val flow = vm.expandedPathFlow.value
            val contactId = flow.nodes.firstOrNull { it.kind == PathFlowNodeKind.CONTACT }?.id
            // The test passes once a link starts at the flow's CONTACT node and names c-hop as its
            // neighbour.
            flow.links.any { it.fromId == contactId && it.neighborId == "c-hop" }
        }
    }

    @Test
    fun nodeSettingsApplyNewLongNameToTheNode() {
        val nodeId = connectDemoNode()
        // The private key text is generated and then parsed back into the form Identity takes;
        // parse returns null on text it rejects, hence the !!.
        val key = IdentityEditViewModel.parsePrivateKeyText(
            IdentityEditViewModel.generatePrivateKeyText(NodeProtocol.MESHTASTIC),
            NodeProtocol.MESHTASTIC,
        )!!
        val identity = Identity("id-trail", "Trail Base", "TRLB", null, key, 1L, 1L, NodeProtocol.MESHTASTIC)
        runBlocking { koin.get<IdentityRepository>().upsert(identity) }
        // "pending" marks that the callback has not run yet, because the callback passes null when
        // the apply succeeds.
        var error: String? = "pending"
        koin.get<NodeSettingsViewModel> { parametersOf(nodeId) }.applyIdentityToNode(identity.id) { error = it }
        eventually("identity applied") { error != "pending" }
        // A null error means the apply succeeded; the node's stored long name is then expected to
        // follow.
        assertNull(error)
        eventually("node long name updated") {
            koin.get<NodeRepository>().getById(nodeId)?.longName == "Trail Base"
        }
    }

    @Test
    fun nodeSettingsFixedPositionFollowsAMoveAlongTheSameLatitude() {
        val nodeId = connectDemoNode()
        val vm = koin.get<NodeSettingsViewModel> { parametersOf(nodeId) }
        observer.launch { vm.fixedPosition.collect {} }
        // The coordinates are in 1e-7 degrees, so 475_000_000 is 47.5° and 82_500_000 is 8.25°;
        // the third argument is 400.
        vm.setFixedPosition(475_000_000, 82_500_000, 400)
        eventually("fixed position shown") { vm.fixedPosition.value?.longitudeE7 == 82_500_000 }
        // Only the longitude changes, to 8.3°, so the wait can tell the moved position from the
        // first one.
        vm.setFixedPosition(475_000_000, 83_000_000, 400)
        eventually("moved fixed position shown") { vm.fixedPosition.value?.longitudeE7 == 83_000_000 }
    }

    @Test
    fun nodeSettingsShortNameForwardingIsOnForTheSwitchAndTheNode() {
        val nodeId = connectDemoNode()
        val vm = koin.get<NodeSettingsViewModel> { parametersOf(nodeId) }
        observer.launch { vm.shortNameForwarding.collect {} }
        vm.setShortNameForwarding(true)
        eventually("forwarding on for the switch and the node") {
            // The switch's flow and the Meshtastic protocol of the node behind NodeManager must
            // both report forwarding as on.
            vm.shortNameForwarding.value &&
                koin.get<NodeManager>().getProtocol(nodeId)?.meshtastic?.shortNameForwarding() == true
        }
    }

    @Test
    fun settingsExportBackupAndImportItBack() {
        val networks = koin.get<NetworkRepository>()
        runBlocking {
            networks.upsert(Network(id = "net-backup", protocol = NodeProtocol.MESHTASTIC, name = "Ridge", createdAtMs = 1L))
        }
        val settings = koin.get<SettingsViewModel>()
        var json: String? = null
        // Only the NETWORKS section is exported; the callback receives the backup as a JSON
        // string.
        settings.exportBackup(setOf(BackupSection.NETWORKS)) { json = it }
        eventually("backup exported") { json != null }
        // The network is deleted before the import, so finding "Ridge" afterwards shows that the
        // import recreated it.
        runBlocking { networks.delete("net-backup") }
        var result: BackupImportResult? = null
        settings.importBackup(json!!) { result = it }
        eventually("backup imported") { result != null }
        assertTrue(result!!.success)
        assertEquals("Ridge", runBlocking { networks.getById("net-backup") }?.name)
    }

    @Test
    fun emptyOrInvalidCallsignIsRefused() {
        val settings = koin.get<SettingsViewModel>()
        // A non-null return is the refusal: an empty callsign and one with spaces and "!" are both
        // refused.
        assertNotNull(settings.enableLicensedProtocols(""))
        assertNotNull(settings.enableLicensedProtocols("NOT A CALL!"))
        shadowOf(Looper.getMainLooper()).idle()
        // After the main looper has run, the refused inputs must have left the stored callsign
        // empty.
        assertEquals("", settings.callsign.value)
        // A well-formed callsign returns null, which means it was accepted.
        assertNull(settings.enableLicensedProtocols("K1ABC"))
    }

    /** The connected demo node once it is bound to a network. */
    private fun demoNodeOnANetwork(): Node {
        val nodeId = connectDemoNode()
        var node: Node? = null
        eventually("node bound to a network") {
            // takeIf keeps the node only once its networkId is set, so the wait continues until
            // the node is bound.
            node = koin.get<NodeRepository>().getById(nodeId)?.takeIf { it.networkId != null }
            node != null
        }
        return node!!
    }

    /** The network map of [node]'s network once it shows a DM just received from [fromId] via [relayByte]. */
    private fun mapHearing(node: Node, fromId: String, relayByte: String): NetworkMapViewModel {
        // A DM from fromId, received by node with relayNodeId set to relayByte, is inserted with a
        // timestamp one minute ahead of now. The callers pass "5e" and "a7", the last two hex
        // digits of their relay contacts' ids.
        runBlocking {
            koin.get<MessageRepository>().insert(
                Message(
                    id = "m-heard", channelId = null, dmContactId = fromId, nodeId = node.id, fromContactId = fromId,
                    isOutgoing = false, body = "hi", timestampMs = System.currentTimeMillis() + 60_000, relayNodeId = relayByte,
                ),
            )
        }
        val vm = koin.get<NetworkMapViewModel>()
        observer.launch { vm.live.collect {} }
        // The map is pointed at the node's network, whose data it is expected to show.
        vm.setSelectedNetworkId(node.networkId)
        // The pulse's id is built from the message id "m-heard", so the wait ends only once this
        // very message is on the map.
        eventually("the message's pulse on the map") { vm.live.value.pulses.any { it.id == "m:m-heard:o" } }
        return vm
    }

    @Test
    fun networkMapCountsARelayHeardOnlyThroughANeighbourEdgeAsHeardButUnconfirmed() {
        val node = demoNodeOnANetwork()
        val contacts = koin.get<ContactRepository>()
        runBlocking {
            // c-talk sends the DM. c-relay's hex id ends in 5e, the relay byte passed below, and
            // is known only as a neighbour edge of c-talk on the node's network.
            contacts.upsert(Contact(id = "c-talk", hexUserId = "77aa1101", protocol = NodeProtocol.MESHTASTIC, position = GeoPosition(47.0, 8.0)))
            contacts.upsert(Contact(id = "c-relay", hexUserId = "77aa115e", protocol = NodeProtocol.MESHTASTIC, position = GeoPosition(47.1, 8.1)))
            contacts.recordNeighborEdges(node.networkId!!, listOf(NeighborEdgeObservation("77aa115e", "77aa1101")), System.currentTimeMillis())
        }
        val vm = mapHearing(node, "c-talk", "5e")
        // Heard on the network but never confirmed as a neighbour, the relay is no confident pick
        // once the network's presence has reached the map.
        eventually("no relay pulse") { vm.live.value.pulses.none { it.id == "m:m-heard:r" } }
    }

    @Test
    fun networkMapDrawsAHeardMessageToTheNodesOwnContactAtThePhonePosition() {
        val node = demoNodeOnANetwork()
        runBlocking {
            val contacts = koin.get<ContactRepository>()
            // The node's own contact, as its own node info would store it.
            contacts.upsert(Contact(id = Contact.provisionalMeshtasticId(node.hexId), hexUserId = node.hexId, protocol = NodeProtocol.MESHTASTIC))
            // c-near's hex id ends in a7, the relay byte passed below, and the contact has a
            // position on the map.
            contacts.upsert(Contact(id = "c-near", hexUserId = "77aa22a7", protocol = NodeProtocol.MESHTASTIC, position = GeoPosition(47.0, 8.0)))
        }
        val vm = mapHearing(node, "c-near", "a7")
        // With the phone's position set, the test expects a path for the message, under the id
        // built from "m-heard", to reach the node.
        vm.setPhonePosition(47.2, 8.2)
        eventually("the message's path to the node") { vm.live.value.paths.any { it.id == "m:m-heard" } }
    }
}
