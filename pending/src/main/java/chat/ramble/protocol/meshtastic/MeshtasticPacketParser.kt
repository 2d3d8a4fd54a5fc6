/*
 * Keeps a position time in seconds only if it lies between a fixed floor and one day past now.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.util.currentTimeMs

fun plausiblePositionTime(seconds: Long?): Long? {
    if (seconds == null || seconds < 1_577_836_800L) return null
    if (seconds > currentTimeMs() / 1000 + 86_400) return null
    return seconds
}

const val RMN_TX_ATTEMPTS_TAG: Int = 99
