/*
 * Decodes a path_len byte. The low 6 bits are the hop count, and the top two bits give the hash
 * size minus one. So 0x45 means 5 hops of 2-byte hashes, while 255 gives null for both.
 */
package chat.ramble.protocol.meshcore

const val MESHCORE_PATH_LEN_FLOOD = 255

/** hop count; null when the hash-size bits hold the reserved pattern (as in the flood value 255). */
fun meshCorePathHopCount(pathLenByte: Int): Int? =
    if (((pathLenByte ushr 6) and 0x03) == 0x03) null else pathLenByte and 0x3F

/** bytes per hash; null on reserved bit pattern. */
fun meshCorePathHashSize(pathLenByte: Int): Int? =
    (((pathLenByte ushr 6) and 0x03) + 1).takeIf { it != 4 }
