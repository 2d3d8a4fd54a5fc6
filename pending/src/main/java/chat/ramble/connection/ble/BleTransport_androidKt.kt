/*
 * Fixed GATT service, characteristic and descriptor UUIDs for three radio protocols plus the
 * standard CCCD; as private top-level values, only code in this file can reference them.
 */
package chat.ramble.connection.ble

import java.util.UUID

// ── Meshtastic GATT UUIDs ───────────────────────────────────────────────────

private val MESHTASTIC_SERVICE = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")
private val TO_RADIO_UUID      = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7")
private val FROM_RADIO_UUID    = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")
private val FROM_NUM_UUID      = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")

// ── MeshCore GATT UUIDs (Nordic UART Service) ───────────────────────────────

private val MESHCORE_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * Under Nordic UART naming, RX is the characteristic the central writes to and TX the one the
 * peripheral notifies.
 */
private val MESHCORE_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
private val MESHCORE_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

// ── KISS GATT UUIDs ─────────────────────────────────────────────────────────

private val KISS_SERVICE  = UUID.fromString("00000001-ba2a-46c9-ae49-01b0961f68bb")
/**
 * The KISS characteristics share the service's suffix and differ only in the first group.
 */
private val KISS_RX_UUID  = UUID.fromString("00000002-ba2a-46c9-ae49-01b0961f68bb")
private val KISS_TX_UUID  = UUID.fromString("00000003-ba2a-46c9-ae49-01b0961f68bb")

// ── CCCD descriptor ─────────────────────────────────────────────────────────

private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
