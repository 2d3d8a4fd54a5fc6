/*
 * Defines the two DM retry settings, each bundling path and flood DM attempt counts, a channel
 * retry count, a backoff factor and Meshtastic retry counts with their display text. The computed
 * properties build summaries from those numbers, and fromStorage turns a persisted string back
 * into an entry.
 */
package chat.ramble.domain.model

/**
 * MeshCore DM delivery retries, plus the matching channel and Meshtastic
 * retry counts for each setting.
 */
enum class MeshCoreDmRetryPolicy(
    val storageValue: String,
    val pathAttempts: Int,
    val floodAttempts: Int,
    val channelRetries: Int,
    val backoff: Double,
    val meshtasticChannelRetries: Int,
    val meshtasticDmRetries: Int,
    val title: String,
    val detail: String,
) {
    STANDARD(
        storageValue = "standard",
        pathAttempts = 2,
        floodAttempts = 1,
        channelRetries = 1,
        backoff = 1.0,
        meshtasticChannelRetries = 2,
        meshtasticDmRetries = 3,
        title = "Standard",
        detail = "2 by path, 1 by flood",
    ),
    EXTRA(
        storageValue = "extra",
        pathAttempts = 3,
        floodAttempts = 2,
        channelRetries = 2,
        backoff = 1.5,
        meshtasticChannelRetries = 3,
        meshtasticDmRetries = 4,
        title = "Extra",
        detail = "3 by path, 2 by flood, waiting longer each time",
    ),
    ;

    /**
     * STANDARD gives 2 + 1 = 3 attempts, and EXTRA gives 3 + 2 = 5.
     */
    val totalAttempts: Int
        get() = pathAttempts + floodAttempts

    val summary: String
        get() = "$pathAttempts path + $floodAttempts flood"

    /**
     * Only the channel count is pluralised by value, so STANDARD reads "1 retry" and EXTRA reads
     * "2 retries".
     */
    val nodeDetail: String
        get() = "Channel messages: $channelRetries ${if (channelRetries == 1) "retry" else "retries"}; " +
            "DMs: $pathAttempts by path, $floodAttempts by flood. " +
            "Each attempt uses more airtime."

    /**
     * The word "retries" is fixed here, which reads correctly only because both entries have
     * Meshtastic counts of at least 2.
     */
    val meshtasticNodeDetail: String
        get() = "Channel messages: $meshtasticChannelRetries retries; " +
            "DMs: $meshtasticDmRetries retries. Each attempt uses more airtime."

    companion object {
        const val AIRTIME_NOTE =
            "Extra retries use more airtime. Each try is sent again over the mesh, " +
                "and a flood try is relayed by every repeater that hears it."

        /**
         * Matching is exact and case-sensitive. Null, unknown or differently cased values such as
         * "Extra" fall back to STANDARD instead of throwing.
         */
        fun fromStorage(value: String?): MeshCoreDmRetryPolicy =
            entries.firstOrNull { it.storageValue == value } ?: STANDARD
    }
}
