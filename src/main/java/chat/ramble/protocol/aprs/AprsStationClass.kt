/*
 * Lists three special station kinds, which AprsStationClassifier maps one to one onto ContactRole
 * values.
 */
package chat.ramble.protocol.aprs

/**
 * The station kinds an APRS symbol can imply.
 */
enum class AprsStationClass {
    DIGIPEATER,

    IGATE,

    WEATHER,
}
