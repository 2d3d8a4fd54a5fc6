/*
 * Lists the contact roles of every supported protocol in one enum, grouped by protocol, plus a
 * single UNKNOWN entry outside those groups.
 */
package chat.ramble.domain.model

/**
 * Role vocabulary shared by all protocols (Meshtastic, MeshCore, APRS).
 */
enum class ContactRole {
    // Meshtastic
    CLIENT,
    CLIENT_MUTE,
    CLIENT_HIDDEN,
    CLIENT_BASE,
    ROUTER,
    ROUTER_LATE,
    TAK,
    TAK_TRACKER,

    // MeshCore
    COMPANION,
    REPEATER,

    // APRS
    APRS_TRACKER,
    APRS_STATION,
    APRS_WEATHER,
    APRS_IGATE,
    APRS_DIGIPEATER,

    UNKNOWN,
}
