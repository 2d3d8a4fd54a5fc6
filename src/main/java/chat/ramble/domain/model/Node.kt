package chat.ramble.domain.model

/**
 * A LoRa node known to the phone.
 *
 * One row per radio.
 */
data class Node(
    val id: String,
    val protocol: NodeProtocol,
    val connectionType: ConnectionType,
    val displayName: String,
    val shortName: String,
    /** Human-readable long name of the radio. */
    val longName: String = "",
    /** Device role reported by the radio. */
    val role: String = "",
    /** Radio's own node ID as hex. */
    val hexId: String = "",
    val connectionParams: ConnectionParams,
    /** Slot index assigned by the phone. */
    val slotIndex: Int,
    val connectionState: ConnectionState = ConnectionState.Disconnected,

    /** Whether the user explicitly disconnected from this node's radio. */
    val userExplicitlyDisconnected: Boolean = false,

    // ── Radio configuration ───────────────────────────────────────────

    /** Whether to use a modem preset. null = not configured. */
    val usePreset: Boolean? = null,

    /** Modem preset enum ordinal. null = not configured. */
    val modemPreset: Int? = null,

    /** Whether TX is enabled. null = not configured. */
    val txEnabled: Boolean? = null,

    /** TX power. null = not configured. */
    val txPower: Int? = null,

    /** Bandwidth. null = not configured. */
    val bandwidth: Int? = null,

    /** Spreading factor. null = not configured. */
    val spreadFactor: Int? = null,

    /** Coding rate. null = not configured. */
    val codingRate: Int? = null,

    /** LoRa channel/frequency slot. null = not configured. */
    val frequencySlot: Int? = null,

    /** Transmit frequency. null = unknown. */
    val frequency: Long? = null,

    val networkId: String? = null,

    val network: Network? = null,

    /** Firmware version string. Empty if unknown. */
    val firmwareVersion: String = "",

    /** Whether the user has acknowledged the radio takeover warning for this node. */
    val radioTakeoverAcknowledged: Boolean = false,

    /** Whether the phone provides the position for this radio. */
    val phoneProvidesPosition: Boolean = false,

    /**
     * Manually pinned position (E7 fixed-point: lat × 1e7, lon × 1e7) and
     * altitude in meters. null means no pinned position.
     */
    val fixedLatitudeE7: Int? = null,

    val fixedLongitudeE7: Int? = null,

    val fixedAltitudeMeters: Int? = null,

    /** MeshCore: high-water mark for incremental contact sync. */
    val meshcoreContactsSince: Long = 0L
)
