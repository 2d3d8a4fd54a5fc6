/*
 * Runs DatabaseDriverFactory against the test application's "ramble.db" file. The first test
 * creates the schema and writes a row, then closes the driver. It strips the later-added table and
 * columns with plain SQLite and sets user_version back, then reopens so the factory must migrate
 * while keeping the row. The second test runs MigrationFinalizer's startup repair on networks that
 * share a public channel name.
 */
package chat.ramble.persistence

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseDriverFactoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun createsTheSchemaAndMigratesAnOlderFileKeepingItsRows() = runBlocking {
        val fresh = DatabaseDriverFactory(context).createDriver()
        SqlDelightMessageRepository(RambleDatabase(fresh)).insert(
            Message(id = "m1", channelId = "nc:net:ch", dmContactId = null, nodeId = "n1",
                fromContactId = "c1", isOutgoing = false, body = "kept", timestampMs = 1_000L),
        )
        // The driver is closed before the same file is opened directly with SQLiteDatabase to undo
        // the later schema steps.
        fresh.close()

        // Take the file back to version 105: before DeliveryOutcomeHourlyEntity (step 105),
        // PacketCountHourlyEntity.duplicates (106) and MessageEntity.txAttempts (108).
        SQLiteDatabase.openDatabase(context.getDatabasePath("ramble.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("DROP TABLE DeliveryOutcomeHourlyEntity")
            db.execSQL("ALTER TABLE PacketCountHourlyEntity DROP COLUMN duplicates")
            db.execSQL("ALTER TABLE MessageEntity DROP COLUMN txAttempts")
            db.version = 105
        }

        val migrated = DatabaseDriverFactory(context).createDriver()
        val repository = SqlDelightMessageRepository(RambleDatabase(migrated))
        // Writing txAttempts works only if migration re-added that column, and reading "kept"
        // shows the older row survived.
        repository.updateTxAttempts("m1", 2)
        val row = repository.getById("m1")
        assertEquals("kept", row?.body)
        assertEquals(2, row?.txAttempts)
        // After migrating, user_version matches the generated schema's version, read through the
        // helper below.
        assertEquals(RambleDatabase.Schema.version, migrated.version())
        migrated.close()
    }

    @Test
    fun startupRepairMovesNoSecondPublicChannelOntoAnAlreadyFilledNetwork() = runBlocking {
        val db = RambleDatabase(DatabaseDriverFactory(context).createDriver())
        val networks = SqlDelightNetworkRepository(db)
        // Both carry LongFast (250 kHz, SF 11) on other settings; only "free" has those settings.
        networks.upsert(Network(id = "a", protocol = NodeProtocol.MESHTASTIC, name = "A", bandwidth = 125_000,
            spreadFactor = 12, publicChannelName = "LongFast", publicChannelPsk = byteArrayOf(1), createdAtMs = 1L))
        networks.upsert(Network(id = "b", protocol = NodeProtocol.MESHTASTIC, name = "B", bandwidth = 62_500,
            spreadFactor = 7, publicChannelName = "LongFast", publicChannelPsk = byteArrayOf(2), createdAtMs = 2L))
        // "free" has no public channel of its own.
        networks.upsert(Network(id = "free", protocol = NodeProtocol.MESHTASTIC, name = "Free", bandwidth = 250_000,
            spreadFactor = 11, createdAtMs = 3L))

        // Exactly two networks must remain afterwards, each holding a one-byte PSK (the !! throws
        // on any network without one). So one channel ended up on "free", no network carries both,
        // and the network that gave up its channel is no longer listed.
        MigrationFinalizer(networks, SqlDelightRelaySignalRepository(db), SqlDelightRadioQualityRepository(db),
            SqlDelightHopSampleRepository(db), SqlDelightPathObservationRepository(db), db).runOnceIfNeeded()

        // One channel moved onto "free"; the other stays on its own network.
        assertEquals(listOf<Byte>(1, 2), networks.getAll().map { it.publicChannelPsk!!.single() }.sorted())
    }

    private fun app.cash.sqldelight.db.SqlDriver.version(): Long =
        executeQuery(null, "PRAGMA user_version", { cursor ->
            cursor.next()
            app.cash.sqldelight.db.QueryResult.Value(cursor.getLong(0)!!)
        }, 0).value
}
