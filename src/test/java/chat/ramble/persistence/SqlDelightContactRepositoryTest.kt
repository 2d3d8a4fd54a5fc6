/*
 * Tests SqlDelightContactRepository on a real driver. Presence rows are kept apart per networkId
 * and updated in place. Upserting a keyed contact takes over the provisional row that shares its
 * hex id, flags included.
 */
package chat.ramble.persistence

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SqlDelightContactRepositoryTest {
    private val db = RambleDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).createDriver())
    private val contacts = SqlDelightContactRepository(db, CoroutineScope(Dispatchers.Default))
    private val contact = Contact(id = "c1", hexUserId = "0000abcd", protocol = NodeProtocol.MESHTASTIC, lastSeenMs = 1_000L)

    @Test
    fun presenceIsKeptPerNetwork() = runBlocking {
        contacts.upsert(contact, ContactNetworkPresence("c1", "netA", lastNodeId = "n1", lastSeenMs = 1_000L, hops = 1))
        // No presence was upserted for netB, yet updateLastSeen creates one there with hops 4.
        contacts.updateLastSeen("c1", "netB", "n2", currentTimeMs(), hops = 4)
        // This call updates the existing netA presence: hops go from 1 to 2 and lastNodeId stays
        // n1.
        contacts.updateLastSeen("c1", "netA", "n1", currentTimeMs(), hops = 2)

        val byNetwork = contacts.observePresences("c1").first().associateBy { it.networkId }
        assertEquals(setOf("netA", "netB"), byNetwork.keys)
        assertEquals(2, byNetwork.getValue("netA").hops)
        assertEquals("n1", byNetwork.getValue("netA").lastNodeId)
        assertEquals(4, byNetwork.getValue("netB").hops)
        assertEquals("n2", byNetwork.getValue("netB").lastNodeId)
    }

    @Test
    fun keyedUpsertKeepsFlagsOfTheProvisionalRowItReplaces() = runBlocking {
        // The provisional id is derived from the same hex id that the keyed contact c1 carries.
        val provisional = contact.copy(id = Contact.provisionalMeshtasticId(contact.hexUserId))
        contacts.upsert(provisional, null)
        contacts.setFavorite(provisional.id, true)
        contacts.setBlocked(provisional.id, true)
        contacts.setMuted(provisional.id, true)

        // Same hex id, now with id c1 and a 32-byte public key. This is the upsert that must
        // absorb the provisional row.
        contacts.upsert(contact.copy(publicKey = ByteArray(32) { 7 }), null)

        val keyed = contacts.getById("c1")!!
        // All three flags were set only on the provisional row, so they must have been carried
        // over.
        assertTrue(keyed.isFavorite && keyed.isBlocked && keyed.isMuted)
        // The provisional row is gone, so the contact is not listed twice.
        assertEquals(null, contacts.getById(provisional.id))
    }
}
