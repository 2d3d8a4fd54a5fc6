/*
 * Pure, stateless helpers for Meshtastic handling: a firmware version gate, a classifier that
 * marks events as secret-bearing, a contact merge that keeps a stored role, and a relay-aware
 * attempt count.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.Message
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser.Event

/**
 * True when the firmware version is 2.7.22 or newer, so a LoRa config
 * can be applied live. Only the first three dot-separated parts are
 * read; if fewer than three of them are numeric the answer is false.
 */
fun firmwareSupportsLiveLoraReconfigure(version: String): Boolean {
    // Example: "2.7.22-beta" splits into 2, 7 and "22-beta"; the last part fails toIntOrNull, so
    // only two numbers remain and the result is false, as it is for "2.8".
    val parts = version.split('.').take(3).mapNotNull { it.toIntOrNull() }
    if (parts.size < 3) return false
    val (major, minor, patch) = parts
    // Compares part by part: 3.0.0 is decided true at major, 2.6.99 false at minor and 2.7.21
    // false at patch.
    return when {
        major != 2 -> major > 2
        minor != 7 -> minor > 7
        else -> patch >= 22
    }
}

/**
 * Identifies FromRadio events that carry configuration or secret-bearing
 * content: channels, LoRa config, own node info, config completion, the
 * admin config / module config / channel responses and device metadata.
 */
internal fun Event.carriesSecrets(): Boolean =
    this is Event.ChannelReceived ||
        this is Event.LoRaConfigReceived ||
        this is Event.MyNodeInfoReceived ||
        this is Event.ConfigCompleteReceived ||
        this is Event.AdminConfigResponse ||
        this is Event.AdminModuleConfigResponse ||
        this is Event.AdminChannelResponse ||
        this is Event.DeviceMetadataReceived

/**
 * When an incoming update reports CLIENT but a different, known role
 * (neither CLIENT nor UNKNOWN) is stored, keep the stored role.
 * Otherwise [incoming] is returned unchanged.
 */
fun keepLiveRole(
    incoming: Contact,
    stored: ContactRole?,
): Contact {
    // Only an incoming CLIENT can be overridden. Any stored role other than null, CLIENT or
    // UNKNOWN replaces it in a copy, while a non-CLIENT incoming role always wins.
    if (incoming.role != ContactRole.CLIENT) return incoming
    if (stored == null) return incoming
    if (stored == ContactRole.CLIENT) return incoming
    if (stored == ContactRole.UNKNOWN) return incoming
    return incoming.copy(role = stored)
}

/**
 * Returns [reported] as the first-attempt count only when it is positive
 * and none of the message's relays carries its own tx-attempt count;
 * otherwise null.
 */
fun firstRepeatAttempts(
    msg: Message,
    reported: Int,
): Int? =
    reported.takeIf { it > 0 && msg.relays.none { relay -> relay.txAttempts != null } }
