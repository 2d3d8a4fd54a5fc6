/*
 * Builds every key string under which settings live in the app_state table, so readers and writers
 * of a setting agree on one spelling. Global settings are plain constants. Scoped settings are
 * functions that append a network, node, contact, identity or conversation id to a fixed prefix
 * ending in a colon. The strings are the stored keys themselves, so renaming one leaves existing
 * values under the old key unread. One-shot hint flags share the "hint:" prefix.
 */
package chat.ramble.domain.repository

/**
 * Keys for the app_state key/value table. Single-value settings stored as strings.
 * Per-network active node keys are generated via activeNode(networkId).
 */
object AppStateKeys {
    /**
     * Global keys carry no id suffix, so a single stored value is shared across all networks and
     * nodes.
     */
    const val ACTIVE_NETWORK = "activeNetworkId"
    const val DISTANCE_UNIT = "distanceUnit"
    const val TEMPERATURE_UNIT = "temperatureUnit"

    /**
     * For networkId "n1" this yields "activeNode:n1"; each network gets its own entry, so setting
     * one network's active node leaves the others untouched.
     */
    fun activeNode(networkId: String) = "activeNode:$networkId"

    // Environment radius (km) per conversation.
    fun environmentRadiusKm(conversationKey: String) = "envRadiusKm:$conversationKey"

    // ── Per-conversation APRS no-gate setting ───────────────────────────────
    fun aprsChannelNoGate(conversationKey: String) = "aprsNoGate:$conversationKey"

    // The configured callsign is a global single-value setting like
    // DISTANCE_UNIT.
    const val CALLSIGN = "callsign"

    // Whether licensed protocols are enabled.
    const val LICENSED_PROTOCOLS_ENABLED = "licensedProtocolsEnabled"

    // Remembers that the operator has acknowledged the APRS public notice.
    const val APRS_PUBLIC_NOTICE_ACKNOWLEDGED = "aprsPublicNoticeAcknowledged"

    // ── Active APRS identity (per network) ──────────────────────────────────
    //
    // Stored with a per-network prefixed key, mirroring [activeNode].
    fun activeAprsIdentity(networkId: String) = "$ACTIVE_APRS_IDENTITY_PREFIX$networkId"
    /**
     * Exposed so AppStateRepository.observePrefix can gather the active identity of every network
     * at once; the map keys hold the full key, and dropping this prefix leaves the network id. A
     * const val in an object may be declared after the function that uses it.
     */
    const val ACTIVE_APRS_IDENTITY_PREFIX = "activeAprsIdentity:"

    // ── APRS DM send settings (per contact) ─────────────────────────────────
    //
    // The preferred path used for a DM to a contact.
    fun aprsDmPath(contactId: String) = "aprsDmPath:$contactId"

    // Digipeaters used for a DM to a contact.
    fun aprsDmDigipeaters(contactId: String) = "aprsDmDigipeaters:$contactId"

    // Outgoing APRS message counter per identity.
    fun aprsMessageCounter(identityId: String) = "aprsMessageCounter:$identityId"

    // ── Per-node MeshCore retry policy ──────────────────────────────────────
    fun meshCoreRetries(nodeId: String) = "meshcoreRetries:$nodeId"

    // MeshCore per-contact delivery-retry override for DMs.
    fun meshCoreDmRetries(contactId: String) = "meshcoreDmRetries:$contactId"

    // Last region chosen for MeshCore DMs to a contact. Absent = none.
    fun meshCoreDmRegion(contactId: String) = "meshcoreDmRegion:$contactId"

    // ── Cache-toggle hint ───────────────────────────────────────────────────
    const val CACHE_TOGGLE_HINT = "hint:cacheToggleHint"

    // ── Experimental features toggle ────────────────────────────────────────
    const val EXPERIMENTAL_FEATURES = "experimentalFeatures"

    // Flag that the short-name forwarding hint has been seen.
    const val SHORT_NAME_FORWARDING_HINT = "hint:shortNameForwarding"

    // One-shot unobserved-link note.
    const val UNOBSERVED_LINK_NOTE = "hint:unobservedLinkNote"

    // Inactive networks
    const val INACTIVE_NETWORKS = "inactiveNetworks"

    // Rail order for the network switcher.
    const val RAIL_NETWORK_ORDER = "railNetworkOrder"

    // Set once long messages have been sent.
    const val LONG_MESSAGES_SENT = "hint:longMessagesSent"

    // Flag for the one-shot position-precision notice having been shown.
    const val POSITION_PRECISION_NOTE_SHOWN = "hint:positionPrecisionNoteShown"

    // Per-node short-name forwarding setting.
    fun shortNameForwarding(nodeId: String) = "shortNameForwarding:$nodeId"

    // One-shot live-channel hint. Absent = not yet shown.
    const val LIVE_CHANNEL_HINT = "hint:liveChannelHint"

    /**
     * User's saved channel order for a network. Comma-separated channel IDs.
     */
    fun channelOrder(networkId: String) = "channelOrder:$networkId"
}
