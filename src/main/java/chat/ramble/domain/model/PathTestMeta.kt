/*
 * Holds a Path Test message's route metadata and converts it to and from a JSON string using
 * kotlinx.serialization's default Json instance.
 */
package chat.ramble.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Transport metadata for a Path Test message: the outbound candidate route, the target, and the
 * return leg at send time.
 */
@Serializable
data class PathTestMeta(
    val candidateOutbound: List<String>,
    val targetHex: String,
    val returnLeg: List<String>,
) {
    fun toJson(): String = Json.encodeToString(serializer(), this)

    companion object {
        // Returns null instead of throwing when the input is null or cannot be decoded, such as
        // malformed JSON or missing fields.
        fun fromJson(json: String?): PathTestMeta? =
            json?.let {
                try {
                    Json.decodeFromString(serializer(), it)
                } catch (_: Exception) {
                    null
                }
            }
    }
}
