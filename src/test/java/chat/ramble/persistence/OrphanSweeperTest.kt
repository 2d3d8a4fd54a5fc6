/*
 * Checks what deleting a network does to rows that point at it, using several repositories over
 * one shared RambleDatabase. The test builds two networks, a node bound to netB, a message sent
 * through that node on a netA channel key, and one contact present on both networks. It then
 * deletes netB and checks each row: rows that still reach netA stay, the netB presence goes, and
 * the node is detached rather than removed.
 */
package chat.ramble.persistence

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrphanSweeperTest {
    private val db = RambleDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).createDriver())
    private val contacts = SqlDelightContactRepository(db, CoroutineScope(Dispatchers.Default))
    /**
     * lastSeenMs gives the contact a seen time before any presence is added.
     */
    private val contact = Contact(id = "c1", hexUserId = "0000abcd", protocol = NodeProtocol.MESHTASTIC, lastSeenMs = 1_000L)

    @Test
    fun deletingANetworkSweepsOnlyTheRowsLeftWithoutIt() = runBlocking {
        val networks = SqlDelightNetworkRepository(db)
        val nodes = SqlDelightNodeRepository(db)
        val messages = SqlDelightMessageRepository(db)
        networks.upsert(Network(id = "netA", protocol = NodeProtocol.MESHTASTIC, createdAtMs = 1L))
        networks.upsert(Network(id = "netB", protocol = NodeProtocol.MESHTASTIC, createdAtMs = 2L))
        nodes.save(Node(id = "n2", protocol = NodeProtocol.MESHTASTIC, connectionType = ConnectionType.TCP,
            displayName = "radio", shortName = "R", connectionParams = ConnectionParams.Tcp("demo", 4403),
            slotIndex = 0, networkId = "netB"))
        messages.insert(Message(id = "m1", channelId = "nc:netA:ch", dmContactId = null, nodeId = "n2",
            fromContactId = "c1", isOutgoing = false, body = "hello", timestampMs = 1_000L))
        // The same contact is upserted twice with different presences. The contact stays one row
        // while its presences add up, one per network.
        contacts.upsert(contact, ContactNetworkPresence("c1", "netA"))
        contacts.upsert(contact, ContactNetworkPresence("c1", "netB"))

        networks.delete("netB")

        // Only the netB presence is swept; the netA one remains.
        assertEquals(listOf("netA"), contacts.observePresences("c1").first().map { it.networkId })
        // netB itself is gone and netA is untouched.
        assertEquals(listOf("netA"), networks.getAll().map { it.id })
        // The node outlives its network, detached, and so does its message.
        assertNull(nodes.getById("n2")!!.networkId)
        // The message keeps its row although its node lost its network. Its channel key names
        // netA, which still exists.
        assertNotNull(messages.getById("m1"))
    }
}
