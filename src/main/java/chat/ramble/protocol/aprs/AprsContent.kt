package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ActivityPayload

/** What an APRS [AprsPacket] carries after its payload is classified. */
sealed interface AprsContent {
    /** A directed APRS message, plain or numbered. */
    data class DirectMessage(
        val text: String,
        val messageId: String?,
        val replyAck: String? = null,
    ) : AprsContent

    /** An acknowledgement received for an earlier numbered message. */
    data class Ack(val messageId: String) : AprsContent

    /** A negative acknowledgement for an earlier numbered message. */
    data class Rej(val messageId: String) : AprsContent

    /** A position report. */
    data class Position(val position: AprsPosition) : AprsContent

    /** A map object report and whether it is still alive. */
    data class MapObject(
        val name: String,
        val alive: Boolean,
        val position: AprsPosition,
        val comment: String,
    ) : AprsContent

    /** A message addressed to a numbered channel slot. */
    data class ChannelMessage(
        val slot: Int,
        val addressee: String,
        val text: String,
        val messageId: String?,
    ) : AprsContent

    /** A status report. */
    data class Status(val text: String) : AprsContent

    /** A weather report. */
    data class Weather(
        val weather: AprsWeather,
        val position: AprsPosition?,
    ) : AprsContent

    /** A telemetry report or telemetry metadata frame. */
    data class Telemetry(val telemetry: AprsPacket.Telemetry) : AprsContent

    /** A Ramble protocol frame. */
    data class Ramble(val frame: RambleFrame) : AprsContent

    /** A station beacon. */
    data class Beacon(
        val text: String,
        val isIdFrame: Boolean,
    ) : AprsContent

    /** APRS traffic addressed to some other station. */
    data class Overheard(
        val addressee: String,
        val kind: ActivityPayload.DirectedMessage.Kind,
        val text: String,
    ) : AprsContent
}
