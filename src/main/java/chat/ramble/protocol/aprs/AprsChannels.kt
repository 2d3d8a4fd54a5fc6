package chat.ramble.protocol.aprs

/**
 * The fixed public APRS channel slots.
 */
object AprsChannels {
    /** General APRS traffic. */
    const val GENERAL_SLOT = 0

    /** Weather channel. */
    const val WEATHER_SLOT = 1

    /** Bulletins / announcements / group bulletins. */
    const val BULLETINS_SLOT = 2

    /** First hashtag slot. */
    const val FIRST_HASHTAG_SLOT = 3
}
