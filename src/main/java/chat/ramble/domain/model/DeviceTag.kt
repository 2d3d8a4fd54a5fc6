/*
 * Each private helper returns either exactly four lowercase hex digits or null. deviceTag chains
 * them with the elvis operator, and the first non-null result wins.
 */

package chat.ramble.domain.model

/**
 * Short, human-legible tag for a node's device: the last 4 hex digits of the trailing hex run
 * of the BLE-advertised `deviceName` when present; otherwise the last 4 hex digits of `hexId`
 * or of the BLE address (MeshCore prefers the address, other protocols the `hexId`). Null
 * when none of these yields 4 hex digits.
 */
fun Node.deviceTag(): String? =
    bleNameTag() ?: if (protocol == NodeProtocol.MESHCORE) {
        bleAddressTag() ?: hexIdTag()
    } else {
        hexIdTag() ?: bleAddressTag()
    }

/**
 * Takes the trailing run of hex-digit characters of the BLE device name. The run must be at
 * least 4 characters long and form a separate trailing token.
 */
private fun Node.bleNameTag(): String? {
    val deviceName = (connectionParams as? ConnectionParams.Ble)?.deviceName ?: return null
    // For "ABC_12345" the run is "12345", because the '_' stops it.
    val trailing = deviceName.takeLastWhile(::isHexDigit)
    if (trailing.length < 4) return null
    // The hex run must start the name or follow an underscore, hyphen, or space.
    val prefixChar = deviceName.getOrNull(deviceName.length - trailing.length - 1)
    // "ABC_12345" passes and tags as "2345". "Node12345" fails because its run "de12345" follows
    // 'o'. A name made only of hex digits has no prefix character and passes.
    if (prefixChar != null && prefixChar != '_' && prefixChar != '-' && prefixChar != ' ') return null
    return trailing.takeLast(4).lowercase()
}

/**
 * Non-hex characters are stripped first, so "!a1b2c3d4" gives "c3d4". Fewer than four hex digits
 * gives null.
 */
private fun Node.hexIdTag(): String? = hexId.filter(::isHexDigit).takeLast(4).lowercase().takeIf { it.length == 4 }

private fun Node.bleAddressTag(): String? =
    ((connectionParams as? ConnectionParams.Ble)?.deviceAddress)
        ?.filter(::isHexDigit)
        ?.takeLast(4)
        ?.lowercase()
        ?.takeIf { it.length == 4 }

/**
 * Only ASCII hex digits count, in either case.
 */
private fun isHexDigit(c: Char): Boolean = (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')
