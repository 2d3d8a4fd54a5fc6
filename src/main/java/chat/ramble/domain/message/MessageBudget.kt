/*
 * Measures a draft's UTF-8 byte size as it will go out on the chosen protocol and sets it against
 * that protocol's hard ceiling and advisory thresholds. The factory `of` trims the text, adds
 * MeshCore's reply suffix and public name prefix where they apply, and picks the limits for the
 * protocol. The flag properties then compare `used` against those limits. meshCoreRepeatsUnseen
 * reruns the same measurement on an outgoing channel message.
 */
package chat.ramble.domain.message

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshcore.MeshCoreReactionParser
import chat.ramble.util.LoraAirtime
import java.util.Locale

/**
 * The count for the length chip: [used] is the UTF-8 byte size of the
 * text as it will be sent, [limit] the protocol's byte capacity.
 *
 * [repeatsVisibleLimit] is MeshCore's advisory threshold for public
 * messages, past which recipients see fewer repeaters; null where it
 * doesn't apply.
 *
 * [longLimit] marks where a message is getting long (null = no
 * guidance, never a cap).
 */
data class MessageBudget(
    val used: Int,
    val limit: Int,
    val repeatsVisibleLimit: Int? = null,
    /** Where guidance begins (a "getting long" nudge).
     *  Null = no guidance. */
    val longLimit: Int? = null,
) {
    /**
     * The test is strictly greater: a MeshCore text of exactly 160 bytes still fits.
     */
    val isOver: Boolean get() = used > limit

    /** Past the point where a message gets long. */
    val isLong: Boolean get() = longLimit?.let { used > it } ?: false

    /** Advisory, not a cap: still sendable, but the recipient will see
     *  fewer relays. */
    val isPastRepeatsVisible: Boolean get() =
        repeatsVisibleLimit?.let { used > it } ?: false

    /** Bytes past [limit]; 0 while the draft fits. */
    val overBy: Int get() = (used - limit).coerceAtLeast(0)

    /** The bytes counted against [repeatsVisibleLimit]. */
    val repeatsVisibleUsed: Int get() = used

    /** Nothing counted yet. */
    fun isEmpty(): Boolean = used == 0

    /** Estimated on-air time of [used] bytes at the default LoRa settings, in seconds with one decimal. */
    val seconds: String
        get() = String.format(Locale.ROOT, "%.1f", LoraAirtime.estimateMs("x".repeat(used), null) / 1000.0)

    companion object {
        /**
         * This is the hard MeshCore ceiling for DMs and public text alike; the name prefix and
         * reply suffix count against it.
         */
        private const val MESHCORE_TEXT_BYTES = 160

        /** MeshCore guidance threshold. */
        const val MESHCORE_LONG_BYTES = 100

        /** MeshCore threshold past which recipients of a public message
         *  see fewer repeaters. Informational, never a cap. */
        const val MESHCORE_REPEATS_VISIBLE_BYTES = 155

        /** Meshtastic guidance threshold, short of the hard limit. */
        const val MESHTASTIC_LONG_BYTES = 150

        /** APRS guidance threshold, used only when the APRS limit is
         *  larger. */
        const val APRS_LONG_BYTES = 67

        /** Meshtastic text bytes in one packet on a channel. */
        private const val MESHTASTIC_CHANNEL_TEXT_BYTES = 232

        /** Bytes a Meshtastic DM gives up to PKI encryption. */
        private const val MESHTASTIC_PKI_OVERHEAD = 12

        /** Bytes a Meshtastic reply spends on the reply id. */
        private const val MESHTASTIC_REPLY_ID_BYTES = 5

        /** Max UTF-8 text bytes in one Meshtastic packet: the channel
         *  limit, less the PKI overhead on a DM and the reply id on a
         *  reply. */
        fun meshtasticTextLimit(
            isDm: Boolean,
            isReply: Boolean,
        ): Int = MESHTASTIC_CHANNEL_TEXT_BYTES - (if (isDm) MESHTASTIC_PKI_OVERHEAD else 0) -
            (if (isReply) MESHTASTIC_REPLY_ID_BYTES else 0)

        /** Whether an outgoing MeshCore channel [message] went past
         *  [repeatsVisibleLimit], measured with the same inputs as the
         *  composer: the [replyTarget] for the reply overhead and the
         *  [senderName] that prefixes public MeshCore text. */
        fun meshCoreRepeatsUnseen(
            message: Message,
            replyTarget: Message?,
            senderName: String,
        ): Boolean =
            message.isOutgoing &&
                message.channelId != null &&
                of(NodeProtocol.MESHCORE, message.body, isDm = false, replyTarget, senderName, 0)
                    .isPastRepeatsVisible

        /** Counts the trimmed text as it will be sent.
         *  @param replyTarget the message this draft answers, if any.
         *  @param meshcoreSenderName the local node's display name, which
         *   becomes the `"Name: "` prefix of a public MeshCore text. Only
         *   read for that case.
         *  @param aprsLimit the APRS byte limit. */
        fun of(
            protocol: NodeProtocol?,
            text: String,
            isDm: Boolean,
            replyTarget: Message?,
            meshcoreSenderName: String,
            aprsLimit: Int,
        ): MessageBudget {
            // The text is trimmed once here, so leading and trailing whitespace never counts in
            // any branch.
            val body = text.trim()
            return when (protocol) {
                NodeProtocol.MESHCORE -> {
                    // A reply carries a suffix after the body; build it with the
                    // same builder the engine uses so the width matches.
                    val sendText = replyTarget?.let {
                        // Prefers the node's own timestamp and converts it to whole seconds for
                        // the reply suffix, so 12 345 678 ms gives 12 345.
                        val ts = (it.nodeTimestampMs ?: it.timestampMs) / 1000
                        MeshCoreReactionParser
                            .buildReplyText(body, it.body, ts.toInt())
                    } ?: body
                    // Public MeshCore text is sent as "Name: text"; DMs are not.
                    val sendBody = if (isDm) sendText else "$meshcoreSenderName: $sendText"
                    // Example: public text "hi" from node name "Node" is measured as "Node: hi", 8
                    // bytes, against 160, with the 155-byte repeats advisory and the 100-byte long
                    // nudge. The same text as a DM is 2 bytes and has no repeats advisory.
                    MessageBudget(
                        used = utf8Size(sendBody),
                        limit = MESHCORE_TEXT_BYTES,
                        repeatsVisibleLimit = if (isDm) null else MESHCORE_REPEATS_VISIBLE_BYTES,
                        longLimit = MESHCORE_LONG_BYTES,
                    )
                }
                // APRS adds no prefix or reply bytes and has no repeats advisory. Long guidance at
                // 67 appears only when aprsLimit exceeds 67: a limit of 67 gives null, and a limit
                // of 200 gives 67.
                NodeProtocol.APRS -> MessageBudget(
                    used = utf8Size(body),
                    limit = aprsLimit,
                    longLimit = aprsLimit.takeIf { it > APRS_LONG_BYTES }?.let { APRS_LONG_BYTES },
                )
                // A null protocol is budgeted as Meshtastic. The limits are 232 for a channel, 227
                // for a channel reply, 220 for a DM and 215 for a DM reply, and any non-null
                // replyTarget counts as a reply.
                NodeProtocol.MESHTASTIC, null -> {
                    // [limit] is the single-packet ceiling; the long
                    // threshold is where guidance begins.
                    MessageBudget(
                        used = utf8Size(body),
                        limit = meshtasticTextLimit(isDm, replyTarget != null),
                        longLimit = MESHTASTIC_LONG_BYTES,
                    )
                }
            }
        }

        /**
         * Counts bytes, not chars: "é" takes 2 bytes, and a character outside the Basic
         * Multilingual Plane takes 4.
         */
        private fun utf8Size(text: String): Int = text.encodeToByteArray().size
    }
}
