package chat.ramble.protocol.meshtastic

import chat.ramble.util.currentTimeMs as platformCurrentTimeMs

/** Current time in milliseconds from the platform clock. */
fun currentTimeMs(): Long = platformCurrentTimeMs()
