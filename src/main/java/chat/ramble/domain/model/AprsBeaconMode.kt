/*
 * Enum of APRS beacon modes; valueOf matches these exact names.
 */
package chat.ramble.domain.model

/**
 * Mode for APRS position beacons: OFF, PHONE or FIXED.
 */
enum class AprsBeaconMode {
    OFF,
    PHONE,
    FIXED,
}
