/*
 * Tracks extra copies of received MeshCore packets that were heard over different relay paths, and
 * attaches them to the stored message as path receptions. Each heard copy is keyed by its packet
 * hash. If a message is already bound to that key, the copy goes straight to the repository or
 * into a per-message list that is written after a delay. Otherwise it waits in a buffer until
 * collectReceptions or heardBeforeDecode claims it. All three maps keep insertion order and are
 * capped at 200 entries, dropping the oldest first. The delayed flush coroutine reads the shared
 * list under stateMutex.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.PathReception
import chat.ramble.domain.model.samePath
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

class MeshCoreProtocol(
    private val messageRepository: MessageRepository,
    private val debugLog: DebugLogManager,
    private val nodeId: String,
) {

    private val stateMutex = Mutex()
    private var protocolScope: CoroutineScope? = null

    // Copies of a message heard on several paths can arrive before or after the message itself
    private var myDeviceName: String = ""
    /**
     * Copies heard before any message was bound to their key, grouped per key in arrival order.
     */
    private val heardReceptions = LinkedHashMap<PacketHashKey, MutableList<PathReception>>()
    /**
     * Maps a packet key to the id of the message it produced.
     */
    private val receivedMessageByKey = LinkedHashMap<PacketHashKey, String>()
    /**
     * Per-message state created by registerStoredReceptions; while an entry exists, heard copies
     * are deduplicated and written by a delayed replace instead of a direct add.
     */
    private val storedReceptionsByMessage = LinkedHashMap<String, StoredReceptions>()

    /**
     * ownPath is the path the message itself arrived on; known holds distinct other paths; flush
     * is the pending write, if any.
     */
    private class StoredReceptions(
        val ownPath: List<String>,
        val known: MutableList<PathReception>,
    ) {
        var flush: Job? = null
    }

    private suspend fun noteHeardReception(event: MeshCorePacketParser.Event.HeardPacket) {
        // Packets that yield no reception key are ignored entirely.
        val key = receptionKey(event) ?: return
        val reception = PathReception(
            pathNodeIds = event.path.toPathHopHexes(event.hashSize),
            rssi = event.rssi,
            snr = event.snr,
            receivedAtMs = currentTimeMs(),
        )
        val messageId = receivedMessageByKey[key]
        if (messageId != null) {
            val stored = storedReceptionsByMessage[messageId]
            if (stored == null) {
                // Bound message without stored state: the copy is appended as is, with no path
                // deduplication.
                messageRepository.addPathReception(messageId, reception)
            } else if (reception.pathNodeIds.isNotEmpty() &&
                !samePath(stored.ownPath, reception.pathNodeIds) &&
                stored.known.none { samePath(it.pathNodeIds, reception.pathNodeIds) }
            ) {
                // Only non-empty paths differing from the own path and every known path get here;
                // with own [a1,b2] and known [c3], a copy on [c3] or [] is dropped and one on [d4]
                // is added.
                stored.known.add(reception)
                scheduleReceptionFlush(messageId, stored)
            }
        } else {
            heardReceptions.getOrPut(key) { mutableListOf() }.add(reception)
            // LinkedHashMap iterates in insertion order, so removing the iterator's first entry
            // evicts the oldest key.
            while (heardReceptions.size > 200) heardReceptions.entries.iterator()
                .also { it.next(); it.remove() }
        }
    }

    private suspend fun collectReceptions(
        messageId: String,
        consumed: ConsumedIncomingPath?,
        includeOwn: Boolean = false,
    ) {
        val key = consumed?.receptionKey ?: return
        // Removing before putting moves the key to the newest position; a plain put on an existing
        // key would keep its old slot and leave it first in line for eviction.
        receivedMessageByKey.remove(key)
        receivedMessageByKey[key] = messageId
        while (receivedMessageByKey.size > 200) receivedMessageByKey.entries.iterator()
            .also { it.next(); it.remove() }
        if (includeOwn) {
            messageRepository.addPathReception(
                messageId,
                PathReception(
                    pathNodeIds = consumed.pathNodeIds,
                    rssi = consumed.rssi,
                    snr = consumed.snr,
                    receivedAtMs = currentTimeMs(),
                ),
            )
        }
        // Copies that arrived before the message was bound are written now and dropped from the
        // buffer.
        val early = heardReceptions.remove(key) ?: return
        for (reception in early) messageRepository.addPathReception(messageId, reception)
    }

    // Keeps only copies heard on a path other than our own, one per distinct path
    private fun heardBeforeDecode(
        consumed: ConsumedIncomingPath?,
        ownPath: List<String>,
    ): List<PathReception> {
        val key = consumed?.receptionKey ?: return emptyList()
        // The buffered copies are removed even if the filter below rejects all of them.
        val heard = heardReceptions.remove(key) ?: return emptyList()
        val result = mutableListOf<PathReception>()
        for (reception in heard) {
            if (reception.pathNodeIds.isNotEmpty() &&
                !samePath(ownPath, reception.pathNodeIds) &&
                result.none { known -> samePath(known.pathNodeIds, reception.pathNodeIds) }
            ) {
                result.add(reception)
            }
        }
        return result
    }

    private fun registerStoredReceptions(
        messageId: String,
        consumed: ConsumedIncomingPath?,
        ownPath: List<String>,
        heard: List<PathReception>,
    ) {
        val key = consumed?.receptionKey ?: return
        receivedMessageByKey.remove(key)
        receivedMessageByKey[key] = messageId
        while (receivedMessageByKey.size > 200) receivedMessageByKey.entries.iterator()
            .also { it.next(); it.remove() }
        // The heard list is copied, so later additions do not touch the caller's list.
        storedReceptionsByMessage[messageId] =
            StoredReceptions(ownPath, heard.toMutableList())
        while (storedReceptionsByMessage.size > 200) storedReceptionsByMessage.entries.iterator()
            .also { it.next(); it.remove() }
    }

    private suspend fun scheduleReceptionFlush(messageId: String, stored: StoredReceptions) {
        // A pending flush snapshots known when it fires, so it already covers this reception; a
        // burst of copies becomes one write.
        if (stored.flush != null) return
        // Without a scope the full list is written immediately instead.
        val scope = protocolScope ?: run {
            messageRepository.replacePathReceptions(messageId, stored.known.toList())
            return
        }
        stored.flush = scope.launch {
            delay(1500)
            val known = stateMutex.withLock {
                // Clearing flush inside the lock lets a copy that arrives after this snapshot
                // schedule a fresh flush.
                stored.flush = null
                stored.known.toList()
            }
            try {
                messageRepository.replacePathReceptions(messageId, known)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                debugLog.log(
                    nodeId,
                    myDeviceName,
                    DebugLogEntry.Direction.EVENT,
                    "Heard copies not written for $messageId: ${e.message}",
                )
            }
        }
    }

    /**
     * Splits path bytes into hops of hashSize bytes, each as lowercase hex, and drops a trailing
     * partial hop; hashSize below 1 counts as 1, so [0x0A,0xFF,0x12] with size 2 gives ["0aff"].
     */
    private fun ByteArray.toPathHopHexes(hashSize: Int): List<String> {
        val size = hashSize.coerceAtLeast(1)
        return (0 until this.size / size).map { hop ->
            (hop * size until hop * size + size).joinToString(separator = "") {
                (this[it].toInt() and 0xFF).toString(16).padStart(2, '0')
            }
        }
    }

}
