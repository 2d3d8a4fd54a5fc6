package chat.ramble.domain.message

/**
 * One "why didn't this go through" report about a message of ours,
 * shown in the timeline as a footnote.
 */
data class DeliveryEvent(
    val id: String,
    /** The conversation message being reported on. */
    val messageId: String,
    val kind: DeliveryEventKind,
    val timestampMs: Long,
    /** The node that rejected it — null for events about our own
     *  traffic (e.g. [DeliveryEventKind.GAVE_UP]), which key on
     *  [nodeId] instead. */
    val fromContactId: String?,
    /** Raw firmware routing error value, kept for diagnostics; [kind] is
     *  the user-facing classification. */
    val errorCode: Int?,
    /**
     * The node this event concerns when there is no [fromContactId]
     * sender to key it on, as for events about our own traffic.
     */
    val nodeId: String? = null,
)
