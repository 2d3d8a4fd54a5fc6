/*
 * Declares the private record types that MeshCoreProtocol keeps for work in flight with a device.
 * These cover frames awaiting replies, presence, region queries, traces, reactions and path
 * receptions, plus a startup phase enum. All are nested and private, so only the enclosing class
 * builds or reads them.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.PathReception
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class MeshCoreProtocol {

    // The raw frame of a direct message, kept so the send can be retried for its contact.
    private class DmRecovery(
        val contactId: String,
        val frame: ByteArray,
    )

    /**
     * Contact, hops and snr may be absent, while the outbound path defaults to empty with hash
     * mode zero.
     */
    private data class PendingPresence(
        val contactId: String,
        val contact: Contact?,
        val hops: Int?,
        val snr: Float?,
        val lastSeenMs: Long,
        val outboundPath: List<String> = emptyList(),
        val outboundPathHashMode: Int = 0,
    )

    private data class PendingRegionsQuery(
        val repeaterHex: String,
        val sentAtMs: Long,
        val tag: Int? = null,
    )

    // A frame sent to the device that is still waiting for its reply.
    private data class PendingSend(
        val messageId: String?,
        val kind: Kind,
        val completion: CompletableDeferred<Boolean>? = null,
        val identityCompletion: CompletableDeferred<MeshCoreIdentityOutcome>? = null,
        val dmRecovery: DmRecovery? = null,
    ) {
        enum class Kind {
            CONTACT_DM,
            CHANNEL,
            CONTROL,
            CONTACT_UPSERT,
            CONTROL_DEFAULT_SCOPE,
            CONTROL_AUTO_ADD,
            ANON_REQ,
            PATH_DISCOVERY,
            CONTROL_IDENTITY,
            CONTROL_EXPORT_KEY,
            CONTROL_SELF_INFO,
        }
    }

    private data class PendingTrace(
        val activityId: String,
        val toContactId: String,
        val sentAtMs: Long,
        val outLegLen: Int? = null,
    )

    /**
     * Stages of connection setup in declaration order, with READY last.
     */
    private enum class Phase {
        DEVICE_QUERY,
        APP_START,
        SET_TIME,
        LOAD_CONTACTS,
        LOAD_CHANNELS,
        READY,
    }

    private data class SentReaction(
        val targetMessageId: String,
        val emoji: String,
    )

    private class StoredReceptions(
        val ownPath: List<String>,
        val known: List<PathReception>,
    ) {
        /**
         * The only mutable member, so a job can be attached or replaced later while both reception
         * lists stay fixed.
         */
        var flush: Job? = null
    }
}
