package chat.ramble.protocol.aprs

/**
 * How an inbound APRS message's addressee is classified. The reserved/special families below are
 * separated from ordinary directed station messages.
 */
enum class AprsAddresseeKind {
    /** A directed message to a specific station. */
    STATION,

    /** `ALL` / `CQ`. */
    GENERAL,

    /** `QST`. */
    QST,

    /** `BLN` and the bulletin series `BLN0`–`BLN9`. */
    BULLETIN,

    /** Bulletin series `BLNA`–`BLNZ`. */
    ANNOUNCEMENT,

    /** `BLN` followed by a digit and a group name, e.g. `BLN1WX`. */
    GROUP_BULLETIN,

    /** Addressees starting with NWS-/NWS_/SKY/CWA/BOM. */
    WEATHER_SERVICE,
}
