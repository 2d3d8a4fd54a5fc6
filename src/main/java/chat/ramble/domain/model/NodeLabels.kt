/*
 * Formats node ids as fixed-width hex and chooses the short label a node shows in user pickers.
 */

package chat.ramble.domain.model

/**
 * The id is read as unsigned and zero-padded to 16 digits, so 255 gives "00000000000000ff" and -1
 * gives "ffffffffffffffff".
 */
fun rmnIdHex(id: Long): String = id.toULong().toString(16).padStart(16, '0')

/**
 * Best short label for user pickers: APRS uses BLE device name (or displayName); others use
 * short/long node name (or displayName).
 */
val Node.pickerLabel: String
    get() = when (protocol) {
        NodeProtocol.APRS -> (connectionParams as? ConnectionParams.Ble)?.deviceName?.takeIf { it.isNotBlank() } ?: displayName
        else -> shortName.ifEmpty { longName.ifEmpty { displayName } }
    }
