/*
 * Defines the closed set of payload shapes an activity can carry, each a serializable data class
 * whose @SerialName tag marks its variant when the sealed hierarchy is encoded or decoded
 * polymorphically. Since the class is sealed, a `when` over it can be exhaustive. Most fields are
 * nullable with null defaults, so absent keys decode to null instead of failing.
 */
package chat.ramble.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The tag strings below are part of the encoded form, so changing one stops earlier encoded data
 * of that variant from decoding.
 */
@Serializable
sealed class ActivityPayload {

    @Serializable @SerialName("position")
    data class Position(
        val latitudeE7: Int? = null,
        val longitudeE7: Int? = null,
        val ambiguityCellMinutes: Double? = null,
        /** Fix time in seconds, when the node reported one. */
        val fixTimeSeconds: Long? = null,
        /** Send time in seconds. */
        val sentTimeSeconds: Long? = null,
    ) : ActivityPayload() {
        /** The fix time when available, else the send time. */
        val preciseTimeSeconds: Long? get() = fixTimeSeconds ?: sentTimeSeconds
        /**
         * True exactly when preciseTimeSeconds came from the fix time: with fixTimeSeconds null
         * and sentTimeSeconds 100, preciseTimeSeconds is 100 and this is false, and with both null
         * it is null and false.
         */
        val isFixTime: Boolean get() = fixTimeSeconds != null
    }

    @Serializable @SerialName("nodeInfo")
    data class NodeInfo(
        val shortName: String? = null,
        val longName: String? = null,
        val hwModel: String? = null,
        val role: String? = null,
    ) : ActivityPayload()

    @Serializable @SerialName("telemetry")
    data class Telemetry(
        val batteryLevel: Int? = null,
        val voltage: Float? = null,
        val channelUtilization: Float? = null,
        val temperature: Float? = null,
        val relativeHumidity: Float? = null,
        val barometricPressure: Float? = null,
        val iaq: Int? = null,
        val windSpeed: Float? = null,
        val windGust: Float? = null,
        val windDirection: Int? = null,
        val rain1h: Float? = null,
        val rain24h: Float? = null,
    ) : ActivityPayload()

    @Serializable @SerialName("rawTelemetry")
    data class RawTelemetry(
        val sequence: String? = null,
        val analog: List<Double?> = emptyList(),
        val bits: String? = null,
        val comment: String? = null,
    ) : ActivityPayload()

    @Serializable @SerialName("advert")
    data class Advert(
        val longName: String? = null,
        val role: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
    ) : ActivityPayload()

    /**
     * recipient has no default, so decoding fails when it is missing, while kind falls back to
     * MESSAGE.
     */
    @Serializable @SerialName("directedMessage")
    data class DirectedMessage(
        val recipient: String,
        val kind: Kind = Kind.MESSAGE,
    ) : ActivityPayload() {
        /**
         * Constants serialize by name by default, so renaming one changes the encoded form.
         */
        enum class Kind { MESSAGE, ACK, REJECT }
    }

    @Serializable @SerialName("beacon")
    data class Beacon(
        val text: String,
        val isIdFrame: Boolean = false,
    ) : ActivityPayload()

    @Serializable @SerialName("status")
    data class Status(
        val text: String,
    ) : ActivityPayload()

    /**
     * Id, name and both coordinates are required, and isDeleted defaults to false when absent.
     */
    @Serializable @SerialName("waypoint")
    data class Waypoint(
        val waypointId: String,
        val name: String,
        val latitudeE7: Int,
        val longitudeE7: Int,
        val description: String? = null,
        val icon: String? = null,
        val isDeleted: Boolean = false,
    ) : ActivityPayload()
}
