/*
 * Holds the APRS protocol's packet labelling and its private bookkeeping types. describe renders
 * each decoded packet variant as a one-line label and recurses into the packet wrapped by a
 * third-party packet, so nested labels read "Third-party from X: Message to Y". Echo gathers the
 * relays and paths heard for one sent row. KnownStation caches what a station has reported.
 * PendingDm carries a sent DM whose via and job are filled in later.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.RelayInfo
import kotlinx.coroutines.Job

/**
 * The station is supplied as a function, not a value, so it is read each time it is invoked rather
 * than fixed at construction.
 */
class AprsProtocol(private val station: () -> AprsTxStation) {

    /** One-line description of a decoded packet. */
    private fun describe(p: AprsPacket): String = when (p) {
        is AprsPacket.Position -> "Position ${p.position.symbol}"
        is AprsPacket.Message -> "Message to ${p.addressee}"
        is AprsPacket.Ack -> "Ack ${p.messageId} to ${p.addressee}"
        is AprsPacket.Rej -> "Rej ${p.messageId} to ${p.addressee}"
        is AprsPacket.TelemetryDefinition -> "Telemetry ${p.kind}"
        is AprsPacket.Status -> "Status"
        is AprsPacket.Weather -> "Weather"
        is AprsPacket.Telemetry -> "Telemetry"
        is AprsPacket.ObjectReport -> "Object ${p.name}"
        is AprsPacket.Item -> "Item ${p.name}"
        is AprsPacket.ThirdParty -> "Third-party from ${p.source}: ${describe(p.packet)}"
        is AprsPacket.Query -> "Query ${p.query}"
        is AprsPacket.Capabilities -> "Capabilities"
        is AprsPacket.UserDefined -> "User-defined {${p.userId}${p.type}"
        is AprsPacket.Unknown -> "Unparsed: ${p.reason}"
    }

    /** A sent packet whose digipeated echoes are collected: the relays heard and the paths seen. */
    private class Echo(val rowId: String, val sentMs: Long) {
        /**
         * An ArrayList keeps relays in the order they were added and allows the same relay to
         * appear more than once.
         */
        val relays: MutableList<RelayInfo> = ArrayList()
        /**
         * A LinkedHashSet keeps paths in first-seen order, and because lists compare by content,
         * an identical hop sequence heard twice is stored once.
         */
        val paths: MutableSet<List<String>> = LinkedHashSet()
    }

    /** A cached station record — its role, symbol and reported details. */
    private data class KnownStation(
        val role: ContactRole?,
        val symbol: String?,
        val hardware: String?,
        val comment: String? = null,
        val phg: String? = null,
    )

    /** A sent DM awaiting acknowledgement. */
    internal class PendingDm(
        val rowId: String,
        val to: String,
        val info: ByteArray,
        val path: AprsPath,
        /** Path that carried the DM; null until known. */
        var via: List<String>? = null,
        /** The pending job for this DM, if any. */
        var job: Job? = null,
    )

    /**
     * RAMBLE_HARDWARE is computed once, when the companion is initialised. RETRY_DELAYS_MS holds
     * two waits, 30 s then 60 s.
     */
    companion object {
        /** Hardware name for this app's own `APZRMB` tocall. */
        val RAMBLE_HARDWARE: String = AprsDeviceId.describe("APZRMB")

        /** Delays between retries of an unacknowledged message. */
        val RETRY_DELAYS_MS: List<Long> = listOf(30000L, 60000L)

        /** Fixed APRS channels 0-2. */
        val FIXED_CHANNELS: List<Pair<Int, String>> =
            listOf(0 to "General", 1 to "Weather", 2 to "Bulletins")
    }

}
