/*
 * Maps ConnectionState to and from its JSON mirror, using the type string as the discriminator.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.ConnectionState

/**
 * Only Connected keeps sinceMs, and only Error keeps cause and requiresRepair. Every other field
 * is written as null or false.
 */
fun ConnectionState.toSerializable(): ConnectionStateJson = when (this) {
    is ConnectionState.Disconnected -> ConnectionStateJson("Disconnected", null, null, false)
    is ConnectionState.Connecting -> ConnectionStateJson("Connecting", null, null, false)
    is ConnectionState.Reconnecting -> ConnectionStateJson("Reconnecting", null, null, false)
    is ConnectionState.Connected -> ConnectionStateJson("Connected", sinceMs, null, false)
    is ConnectionState.Error -> ConnectionStateJson("Error", null, cause, requiresRepair)
}

/**
 * Decoding is lenient. An unknown type becomes Disconnected, a missing sinceMs becomes 0, and a
 * missing Error cause becomes "Unknown error".
 */
fun ConnectionStateJson.toDomain(): ConnectionState = when (type) {
    "Disconnected" -> ConnectionState.Disconnected
    "Connecting" -> ConnectionState.Connecting
    "Reconnecting" -> ConnectionState.Reconnecting
    "Connected" -> ConnectionState.Connected(sinceMs = sinceMs ?: 0L)
    "Error" -> ConnectionState.Error(cause = cause ?: "Unknown error", requiresRepair = requiresRepair)
    else -> ConnectionState.Disconnected
}
