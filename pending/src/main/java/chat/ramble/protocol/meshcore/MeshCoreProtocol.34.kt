/*
 * Holds plain value types with no logic of their own, apart from IncomingPathKey's equality.
 * IncomingPathKey compares its discriminator bytes by content, so it can serve as a hash-map key.
 * Data classes here compare all their fields. DmRetry and DmRecovery are ordinary classes, so two
 * instances are equal only if they are the same object.
 */
package chat.ramble.protocol.meshcore

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

// Nested holder types of MeshCoreProtocol: direct-message keys, recoveries and retries, incoming
// path records, live frames, pending discoveries and pending reactions.
@Suppress("TooManyFunctions", "LargeClass", "TooGenericExceptionCaught", "CyclomaticComplexMethod")
class MeshCoreProtocol {

    // Keyed by payload type and discriminator bytes; the bytes are compared by content.
    private class IncomingPathKey(val payloadType: Int, val discriminator: ByteArray) {
        /**
         * A key built from a different array that holds the same bytes counts as equal. The
         * identity check only skips the byte comparison.
         */
        override fun equals(other: Any?): Boolean =
            this === other ||
                (other is IncomingPathKey &&
                    payloadType == other.payloadType &&
                    discriminator.contentEquals(other.discriminator))
        /**
         * Matches equals by hashing the byte content. For example, payloadType 2 with
         * discriminator [5] gives 31*2 + (31*1+5) = 98. The array must not be changed while the
         * key sits in a hash structure, or lookups will miss it.
         */
        override fun hashCode(): Int = 31 * payloadType + discriminator.contentHashCode()
    }

    /**
     * Both fields are strings, so the generated equality compares by value.
     */
    private data class DmMessageKey(val dmContactId: String, val messageHash: String)

    private data class PendingDmReaction(
        val parsed: MeshCoreReactionParser.ParsedDmReaction,
        val fromContactId: String,
        val receivedAtMs: Long,
    )

    // A channel reaction waiting to be handled.
    private data class PendingChannelReaction(
        val parsed: MeshCoreReactionParser.ParsedChannelReaction,
        val fromContactId: String,
        val receivedAtMs: Long,
    )

    // State of a direct message being retried.
    internal class DmRetry(
        val messageId: String,
        val contactId: String,
        val toPubkey: ByteArray,
        val wireText: String,
        val unixSeconds: Int,
    ) {
        /**
         * Starts at 1, so the first send already counts as an attempt.
         */
        var attempts = 1
        var job: Job? = null
        var stoppedByUser = false
        /**
         * This is a var because a CompletableDeferred completes only once. Waiting on a later send
         * needs a new instance assigned here.
         */
        var sent = CompletableDeferred<Pair<Long, Boolean>>()
    }

    // A sent DM that can be recovered: the contact it went to and its frame.
    internal class DmRecovery(
        val contactId: String,
        val frame: ByteArray,
    )
    // One received path record.
    private data class IncomingPathEntry(
        val pathBytes: ByteArray,
        val hashSize: Int,
        val receivedAtMs: Long,
        val rssi: Int?,
        val snr: Float?,
        val scope: String,
        val receptionKey: PacketHashKey?,
    )

    // A frame together with an optional failure text.
    private class LiveFrame(
        val frame: ByteArray?,
        val failure: String?,
        val scope: String,
    )

    // A discovery activity awaiting its responses.
    private data class PendingDiscovery(
        val activityId: String,
        val sentAtMs: Long,
    )

    // A path-discovery activity awaiting its entries, bucketed by the contact's hex key.
    private data class PendingPathDiscovery(
        val contactId: String,
        val contactHex: String,
        val activityId: String,
        val sentAtMs: Long,
    )
}
