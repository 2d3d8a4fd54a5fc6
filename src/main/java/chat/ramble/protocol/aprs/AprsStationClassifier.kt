/*
 * Merges a newly observed contact role with the existing one by keeping whichever sits later in a
 * fixed rank list, and turns a symbol's station class into a role.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ContactRole

/** Rank, merge and classify APRS stations by their symbol. */
object AprsStationClassifier {
    // Ordered by rank; merge keeps whichever role sits later in this list.
    private val RANK = listOf(
        ContactRole.APRS_TRACKER,
        ContactRole.APRS_STATION,
        ContactRole.APRS_WEATHER,
        ContactRole.APRS_IGATE,
        ContactRole.APRS_DIGIPEATER,
    )

    /**
     * Keeps the higher-ranked of the two roles. An unranked observation leaves a ranked existing
     * role in place; an unranked existing role is replaced by the observation.
     */
    fun merge(existing: ContactRole?, observed: ContactRole?): ContactRole? {
        // Null and roles missing from RANK both get index -1.
        val current = existing?.let(RANK::indexOf) ?: -1
        val incoming = observed?.let(RANK::indexOf) ?: -1
        return when {
            incoming < 0 && existing != null && current >= 0 -> existing
            // Reached when the observation is unranked and the existing role is null or also
            // unranked, so an unranked non-null existing role is dropped.
            incoming < 0 -> null
            // For example, existing APRS_WEATHER (index 2) with observed APRS_TRACKER (index 0)
            // gives RANK[2], so weather is kept.
            current >= 0 -> RANK[maxOf(current, incoming)]
            else -> observed
        }
    }

    internal fun fromSymbol(symbol: AprsSymbol): ContactRole? = when (symbol.stationClass) {
        AprsStationClass.DIGIPEATER -> ContactRole.APRS_DIGIPEATER
        AprsStationClass.IGATE -> ContactRole.APRS_IGATE
        AprsStationClass.WEATHER -> ContactRole.APRS_WEATHER
        null -> null
    }
}
