/*
 * Defines the service UUIDs that BleScanner uses to pick devices for each node protocol.
 */
package chat.ramble.connection.ble

import android.os.ParcelUuid

/**
 * Used by scan() as its filter for MESHTASTIC.
 */
internal val MESHTASTIC_SERVICE: ParcelUuid =
    ParcelUuid.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")

internal val MESHCORE_SERVICE: ParcelUuid =
    ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

/** Service UUID of KISS TNCs, used for APRS. */
internal val KISS_SERVICE: ParcelUuid =
    ParcelUuid.fromString("00000001-ba2a-46c9-ae49-01b0961f68bb")
