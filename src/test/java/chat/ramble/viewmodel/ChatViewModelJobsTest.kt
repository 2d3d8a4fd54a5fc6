/*
 * Drives ChatViewModel, resolved from Koin as the app builds it, against the demo radio, which is
 * reached by adding a TCP node with host "demo". Each test connects that node, opens a channel or
 * DM chat, sends text and then waits until the view model's flows or the repositories show the
 * outcome. eventually() is the only wait: it pumps the main looper and retries a suspending check
 * until a deadline. Collectors on the observer scope keep the flows live, and tearDown ends the
 * demo session and stops Koin so that nothing carries over into the next test.
 */
package chat.ramble.viewmodel

import android.os.Looper
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NodeRepository
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ChatViewModel as the app's Koin module builds it, chatting with the demo radio. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelJobsTest {
    /**
     * A getter, not a stored value, so each access reaches the Koin instance started for the
     * current test's application.
     */
    private val koin get() = GlobalContext.get()
    private val messageRepository get() = koin.get<MessageRepository>()

    /** Keeps the view model's shared flows subscribed, as the chat screen does. */
    private val observer = CoroutineScope(Dispatchers.Default)

    @After
    fun tearDown() {
        // The collectors started by chat() are cancelled first, before the node sessions and Koin
        // they read from are shut down.
        observer.cancel()
        // The app's NodeManager runs its sessions on its own scope, which outlives Koin: the demo
        // session is ended here so that it cannot reach into the next test's application.
        val nodeManager = GlobalContext.get().get<chat.ramble.connection.NodeManager>()
        // Each disconnect runs inside runBlocking, so every session is closed before appScope is
        // cancelled on the following line.
        runBlocking {
            for (slot in nodeManager.slots.value) slot.node?.let { nodeManager.disconnect(it.id, explicit = true) }
        }
        nodeManager.appScope.cancel()
        // RambleApplication starts Koin for each test's application; the next one starts it anew.
        stopKoin()
    }

    /**
     * Polls for up to 20 seconds. Each round idles the Robolectric main looper so that posted work
     * runs, evaluates check in runBlocking, and sleeps 25 ms if it is false. On timeout it fails
     * with what in the message.
     */
    private fun eventually(what: String, check: suspend () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runBlocking { check() }) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Adds a Meshtastic TCP node at demo:4403 through NodeListViewModel and waits for a connected
     * slot with those parameters, returning that slot's node id. Unlike the helper in
     * ViewModelJobsTest, it does not wait for syncing to end.
     */
    private fun connectDemoNode(): String {
        koin.get<NodeListViewModel>().addNodeTcp(NodeProtocol.MESHTASTIC, "demo", 4403)
        val nodeManager = koin.get<NodeManager>()
        var nodeId: String? = null
        eventually("demo node connected") {
            // nodeId is written from inside the check, so the value found in the passing round is
            // the one returned.
            nodeId = nodeManager.slots.value.firstOrNull {
                it.isConnected && (it.node?.connectionParams as? ConnectionParams.Tcp)?.host == "demo"
            }?.node?.id
            nodeId != null
        }
        return nodeId!!
    }

    /** The conversation key of the demo node's primary channel. */
    private fun primaryChannelKey(nodeId: String): String {
        var key: String? = null
        eventually("primary channel assigned") {
            val networkId = koin.get<NodeRepository>().getById(nodeId)?.networkId
            val primary = koin.get<ChannelAssignmentRepository>().getForNode(nodeId).firstOrNull { it.slotIndex == 0 }
            key = if (networkId != null && primary != null) NetworkChannel.idFor(networkId, primary.channelId) else null
            key != null
        }
        return key!!
    }

    /**
     * Each call gets a new ChatViewModel with the channel key and DM contact id as parameters; in
     * these tests exactly one of the two is non-null.
     */
    private fun chat(channelId: String?, dmContactId: String?): ChatViewModel =
        koin.get<ChatViewModel> { parametersOf(channelId, dmContactId) }.also { vm ->
            observer.launch { vm.messages.collect {} }
            observer.launch { vm.chatItems.collect {} }
            observer.launch { vm.channel.collect {} }
            observer.launch { vm.dmContact.collect {} }
        }

    /**
     * Returns the first outgoing message with exactly this body, or null while it has not yet
     * reached messages.
     */
    private fun ChatViewModel.outgoing(body: String): Message? =
        messages.value.firstOrNull { it.isOutgoing && it.body == body }

    @Test
    fun channelMessageIsStoredAndShownInTheChat() {
        val vm = chat(primaryChannelKey(connectDemoNode()), null)
        // The send waits until the channel's assignment has loaded in the view model.
        eventually("channel slot loaded") { vm.channel.value?.assignment != null }

        vm.sendMessage("hello mesh")

        eventually("message in the chat items") {
            vm.chatItems.value.any { it is ChatItem.TextMessage && it.message.body == "hello mesh" }
        }
        // The stored copy is then read back by id, to show that the message was persisted and not
        // only shown.
        val sent = vm.outgoing("hello mesh")!!
        assertEquals("hello mesh", runBlocking { messageRepository.getById(sent.id) }?.body)
    }

    @Test
    fun directMessageToDemoContactGoesOutOnThatNode() {
        val nodeId = connectDemoNode()
        val contacts = koin.get<ContactRepository>()
        var contactId: String? = null
        eventually("demo contact stored") {
            // The demo radio's contact with hex id ab01cd02 is expected to reach the repository
            // once the node is connected.
            contactId = contacts.getByHex("ab01cd02").firstOrNull()?.id
            contactId != null
        }
        val vm = chat(null, contactId)
        eventually("contact loaded") { vm.dmContact.value != null }

        vm.sendMessage("hi Alfa")

        eventually("direct message stored") { vm.outgoing("hi Alfa") != null }
        assertEquals(nodeId, vm.outgoing("hi Alfa")!!.nodeId)
    }

    @Test
    fun directMessageToARouteNotConnectedGoesOutOnceTheUserConnectsIt() {
        val nodeId = connectDemoNode()
        var contactId: String? = null
        eventually("demo contact stored") {
            contactId = koin.get<ContactRepository>().getByHex("ab01cd02").firstOrNull()?.id
            contactId != null
        }
        val vm = chat(null, contactId)
        eventually("contact loaded") { vm.dmContact.value != null }
        val prompts = CopyOnWriteArrayList<ConnectPrompt>()
        // UNDISPATCHED starts the collection immediately, before the disconnect and send below, so
        // the first prompt cannot be emitted before anyone collects it.
        observer.launch(start = CoroutineStart.UNDISPATCHED) { vm.connectPromptRequired.collect { prompts += it } }
        // The node is dropped with explicit = false before the send, so the DM has no connected
        // route and the view model is expected to ask for a connection.
        runBlocking { koin.get<NodeManager>().disconnect(nodeId, explicit = false) }

        vm.sendMessage("hi once connected")
        // Exactly one prompt follows the send; the second is expected only after the route is
        // confirmed.
        eventually("connect prompt") { prompts.size == 1 }
        // The user picks the node's route, as in the route picker, and then connects the node.
        vm.confirmContactRoute(prompts[0].candidate.networkId, nodeId)
        eventually("connect prompt for the picked route") { prompts.size == 2 }
        // Acting on the second prompt connects the picked route, and the pending DM is expected to
        // go out then.
        vm.connectRoute(prompts[1])

        eventually("direct message sent") { vm.outgoing("hi once connected") != null }
    }

    @Test
    fun markingVisibleMarksTheMessageRead() {
        val vm = chat(primaryChannelKey(connectDemoNode()), null)
        eventually("channel slot loaded") { vm.channel.value?.assignment != null }
        // The demo radio answers a channel message with a reply from one of its stations.
        vm.sendMessage("anyone there?")
        var reply: Message? = null
        eventually("a reply arrives") {
            // The first incoming unread message is taken as the reply; the reply is read from the
            // outer variable after the wait.
            reply = vm.messages.value.firstOrNull { !it.isOutgoing && !it.isRead }
            reply != null
        }

        vm.markVisible(listOf(reply!!.id))

        // The read flag is checked in the repository, so the test shows that markVisible persisted
        // it and did not only change what is shown.
        eventually("reply read") { messageRepository.getById(reply!!.id)?.isRead == true }
    }

    @Test
    fun resendAfterFailureSendsAgain() {
        val vm = chat(primaryChannelKey(connectDemoNode()), null)
        eventually("channel slot loaded") { vm.channel.value?.assignment != null }
        vm.sendMessage("try again")
        // The first attempt is settled (acknowledged) before it is marked failed.
        eventually("first attempt settled") {
            // The wait lasts until the state has left NONE and SENDING, so that the FAILED written
            // below is not replaced by the first attempt's own outcome.
            vm.outgoing("try again")?.sendState.let { it != null && it != SendState.NONE && it != SendState.SENDING }
        }
        val id = vm.outgoing("try again")!!.id
        // The failure is written straight to the repository, and the view model is expected to see
        // it through its messages flow.
        runBlocking { messageRepository.updateSendState(id, SendState.FAILED, emptyList(), null) }
        eventually("failure shown") { vm.outgoing("try again")?.sendState == SendState.FAILED }

        vm.resendMessage(id)

        // The demo radio acknowledges the new attempt.
        eventually("message sent again") { vm.outgoing("try again")?.sendState != SendState.FAILED }
    }

    @Test
    fun blankMessageIsNotSent() {
        val vm = chat(primaryChannelKey(connectDemoNode()), null)
        eventually("channel slot loaded") { vm.channel.value?.assignment != null }

        // A whitespace-only body is expected to be dropped. The later send shows that the view
        // model keeps working, and the final check expects it to be the only outgoing message.
        vm.sendMessage("   ")
        vm.sendMessage("after blank")

        eventually("later message stored") { vm.outgoing("after blank") != null }
        assertEquals(listOf("after blank"), vm.messages.value.filter { it.isOutgoing }.map { it.body })
    }
}
