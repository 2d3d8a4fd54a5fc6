/*
 * A chat view model declares here the data types it works with: queued per-contact actions, a
 * reference to the local node, the stages of region discovery, and the result of the short-name
 * hint check. Each group is a sealed hierarchy or data class, so a `when` over it can cover every
 * case without an else branch.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol

class ChatViewModel : BaseViewModel() {

    /**
     * The abstract contactId lets code read the target contact from any pending action without
     * checking which kind it is.
     */
    sealed class PendingContactAction {
        abstract val contactId: String

        /**
         * replyToId has no default and must be passed, even as null; hopLimit defaults to null.
         */
        data class SendDm(
            override val contactId: String,
            val body: String,
            val replyToId: String?,
            val hopLimit: Int? = null
        ) : PendingContactAction()

        data class SendPing(
            override val contactId: String
        ) : PendingContactAction()

        data class SendTraceroute(
            override val contactId: String,
            val hopLimit: Int? = null
        ) : PendingContactAction()
    }

    /**
     * The two fixed coordinates are nullable separately, so one may be set while the other is
     * absent.
     */
    private data class SelfNodeRef(
        val hexId: String,
        val protocol: NodeProtocol,
        val fixedLatE7: Int?,
        val fixedLonE7: Int?
    )

    /**
     * State of the region-discovery flow: probing, then querying repeaters one by one
     * ([Querying]), and finally [Finished] with a summary of what came back.
     */
    sealed class RegionDiscoveryState {
        /** No discovery in flight. */
        object Idle : RegionDiscoveryState()

        /** Probe in flight for [elapsedSeconds] so far. */
        data class Probing(val elapsedSeconds: Int) : RegionDiscoveryState()

        /** Queries in flight — [asked] of [total] repeaters so far. */
        data class Querying(val asked: Int, val total: Int) : RegionDiscoveryState()

        /** Done — the discovered regions plus repeater counts. */
        data class Finished(
            val regions: List<DiscoveredRegion>,
            val repeatersFound: Int,
            val repeatersAnswered: Int,
            val repeatersSkipped: Int,
            val floodsUnscoped: Boolean,
        ) : RegionDiscoveryState()
    }

    /**
     * Outcome of the short-name hint check; [Claim] carries the id of the message it refers to.
     */
    private sealed class ShortNameHintDecision {
        data class Claim(val messageId: String) : ShortNameHintDecision()
        /**
         * Done and Nothing are singleton objects, so `is` and `==` checks behave the same for
         * them, and only Claim carries data.
         */
        object Done : ShortNameHintDecision()
        object Nothing : ShortNameHintDecision()
    }

}
