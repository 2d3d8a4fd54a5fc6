/*
 * Tests message and activity storage on real drivers: per-conversation order, the activity feed's
 * size cap, unread counters, and how a channel merge rewrites conversation keys. The message
 * helper sets body to the id, so the body assertions read as ids. Outgoing messages come from
 * "me", incoming ones from c1.
 */
package chat.ramble.persistence

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Message
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SqlDelightMessageRepositoryTest {
    private val repository = SqlDelightMessageRepository(
        RambleDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).createDriver()),
    )

    private fun message(id: String, channelId: String?, dmContactId: String?, timestampMs: Long, isOutgoing: Boolean = false) =
        Message(id = id, channelId = channelId, dmContactId = dmContactId, nodeId = "n1",
            fromContactId = if (isOutgoing) "me" else "c1", isOutgoing = isOutgoing, body = id,
            timestampMs = timestampMs)

    @Test
    fun channelAndDmMessagesComeBackInTheirOwnConversationOldestFirst() = runBlocking {
        // Rows are inserted out of time order, and the DM falls between the two channel messages
        // by time.
        repository.insert(message("later", CHANNEL, null, 2_000L))
        repository.insert(message("dm", null, "c1", 1_500L))
        repository.insert(message("earlier", CHANNEL, null, 1_000L))

        // Results are ordered by timestamp, not insert order, and the DM stays out of the channel
        // list.
        assertEquals(listOf("earlier", "later"), repository.observeForChannel(CHANNEL).first().map { it.body })
        assertEquals(listOf("dm"), repository.observeForDm("c1").first().map { it.body })
    }

    @Test
    fun aNodesActivityFeedHoldsItsNewest500RecordsOldestFirst() = runBlocking {
        val activity = SqlDelightActivityRepository(
            RambleDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).createDriver()),
        )
        // 501 records, stamped at 1 s through 501 s.
        activity.insertAll((1..501).map {
            ActivityRecord(id = "a$it", nodeId = "n1", fromContactId = "c1", packetType = ActivityType.POSITION,
                timestampMs = it * 1_000L)
        })

        val feed = activity.observeForNode("n1").first().map { it.id }
        assertEquals(500, feed.size)
        // The cap keeps the newest 500, so a1 drops out and the feed runs a2 up to a501, oldest
        // first.
        assertEquals("a2" to "a501", feed.first() to feed.last())
    }

    @Test
    fun unreadCountsCountInboundMessagesUntilTheConversationIsRead() = runBlocking {
        repository.insert(message("a", CHANNEL, null, 1_000L))
        repository.insert(message("b", CHANNEL, null, 2_000L))
        repository.insert(message("mine", CHANNEL, null, 3_000L, isOutgoing = true))
        repository.insert(message("dm", null, "c1", 4_000L))

        // Three channel messages but a count of 2, because the outgoing one is not counted.
        assertEquals(mapOf(CHANNEL to 2), repository.observeUnreadCountByChannel().first())
        assertEquals(mapOf("c1" to 1), repository.observeUnreadCountByDmContact().first())

        repository.markChannelRead(CHANNEL)
        // Once read, the channel has no entry at all rather than a zero.
        assertEquals(emptyMap<String, Int>(), repository.observeUnreadCountByChannel().first())
        // Marking the channel read leaves the DM unread count at 1.
        assertEquals(1, repository.observeUnreadDmCount().first())

        repository.markDmRead("c1")
        assertEquals(emptyMap<String, Int>(), repository.observeUnreadCountByDmContact().first())
    }

    @Test
    fun aChannelMergeMovesOnlyTheChannelPartOfAConversationKey() = runBlocking {
        val db = RambleDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).createDriver())
        val messages = SqlDelightMessageRepository(db)
        // The key is "nc:" plus network and channel, and this network part itself contains "ch1".
        messages.insert(message("m", "nc:ch1net:ch1", null, 1_000L))

        SqlDelightChannelRepository(db).mergeInto("ch1", "ch2")

        // Only the trailing channel part changes from ch1 to ch2. The "ch1net" network part keeps
        // its "ch1".
        assertEquals(listOf("m"), messages.observeForChannel("nc:ch1net:ch2").first().map { it.body })
    }

    private companion object {
        const val CHANNEL = "nc:net1:ch1"
    }
}
