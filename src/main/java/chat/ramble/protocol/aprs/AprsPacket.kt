/*
 * Models every kind of decoded APRS information field as a closed set of immutable value types
 * under one sealed interface, so a `when` over an AprsPacket can cover every case exhaustively.
 * Most cases only hold parsed fields. ThirdParty nests another AprsPacket, which can be any case,
 * including another ThirdParty. Unknown carries a reason string, so a packet that could not be
 * decoded is still returned as a value rather than thrown. The one piece of shared state is the
 * marker set in the companion object, which ThirdParty.viaInternet reads on every access.
 */
package chat.ramble.protocol.aprs

/** A decoded APRS information field. */
sealed interface AprsPacket {

    /** A position report. */
    data class Position(
        val position: AprsPosition,
        val timestamp: AprsTimestamp? = null,
        /** Whether the station advertises messaging capability; null when unknown. */
        val messaging: Boolean?,
        val comment: String,
        /** Present when the packet carries weather data. */
        val weather: AprsWeather? = null,
        /** `PHG` — the station's own power/HAAT/gain, if it reported it. */
        val phg: String? = null,
        /** A decoded Mic-E status text for Mic-E reports. */
        val micEStatus: String? = null,
    ) : AprsPacket

    /** A weather report with no position, only meteorological data. */
    data class Weather(
        val weather: AprsWeather,
        val timestamp: AprsTimestamp?,
        val comment: String,
    ) : AprsPacket

    /** A single message addressed to one callsign. */
    data class Message(
        val addressee: String,
        val text: String,
        /** The sender's message number; null when the packet carries none. */
        val messageId: String?,
        /** The reply-ack id, if the packet carries one. */
        val replyAck: String? = null,
    ) : AprsPacket

    /** `:ADDRESSEE:ackNN` — the other side confirming receipt. */
    data class Ack(val addressee: String, val messageId: String) : AprsPacket

    /** `:ADDRESSEE:rejNN` — the other side refusing a message. */
    data class Rej(val addressee: String, val messageId: String) : AprsPacket

    /** A free-text status line, optionally carrying a timestamp. */
    data class Status(val text: String, val timestamp: AprsTimestamp? = null) : AprsPacket

    /** A station's capabilities announcement. */
    data class Capabilities(val text: String) : AprsPacket

    /** A query packet. */
    data class Query(val query: String) : AprsPacket

    /** An object — a named entity with a position of its own. */
    data class ObjectReport(
        val name: String,
        val alive: Boolean,
        val timestamp: AprsTimestamp?,
        val position: AprsPosition,
        val comment: String,
        val weather: AprsWeather? = null,
    ) : AprsPacket

    /** An item — a named entity with a position and no timestamp. */
    data class Item(
        val name: String,
        val alive: Boolean,
        val position: AprsPosition,
        val comment: String,
    ) : AprsPacket

    /** A telemetry data report. */
    data class Telemetry(
        val sequence: String,
        val analog: List<Double?>,
        val digital: String?,
        val comment: String,
    ) : AprsPacket

    /** PARM/UNIT/EQNS/BITS telemetry definitions. */
    data class TelemetryDefinition(
        val addressee: String,
        val kind: Kind,
        val values: List<String>,
    ) : AprsPacket {
        /**
         * Records which of the four definition lines the values list came from. The enum itself
         * does no parsing, so the meaning of each string in values depends on this kind.
         */
        enum class Kind { PARM, UNIT, EQNS, BITS }
    }

    /** A third-party packet (`}source>dest,path:info`) wrapping another packet. */
    data class ThirdParty(
        /** The originating station — what the inner packet is attributed to. */
        val source: String,
        val destination: String,
        val path: List<String>,
        val packet: AprsPacket,
    ) : AprsPacket {
        /** True when the path contains `TCPIP` or `TCPXX` (a trailing `*` ignored). */
        val viaInternet: Boolean get() = path.any { it.removeSuffix("*") in INTERNET_PATH_MARKERS }
    }

    /** A user-defined packet, passed through uninterpreted. */
    data class UserDefined(val userId: Char, val type: Char, val data: String) : AprsPacket

    /** A packet that could not be decoded, with the reason. */
    data class Unknown(val reason: String) : AprsPacket

    /**
     * Holds the markers once for the whole interface, so viaInternet does not build a new set each
     * time it is read.
     */
    companion object {
        /**
         * Matching is exact, case-sensitive equality after one trailing `*` is removed. For the
         * path ["WIDE1-1", "TCPIP*"], "TCPIP*" becomes "TCPIP", which is in the set, so
         * viaInternet is true. "tcpip" or "TCPIP-1" would not match.
         */
        private val INTERNET_PATH_MARKERS = setOf("TCPIP", "TCPXX")
    }
}
