/*
 * Encodes one radio's RF settings as protobuf-style fields 1 to 8 through RmnWriter, and read
 * decodes them back from bytes. read starts every field at zero or UNSPECIFIED, so absent fields
 * decode to those values. A repeated field number overwrites the earlier value. Unknown numbers
 * are skipped, so bytes carrying extra fields still parse.
 */
package chat.ramble.protocol.multinode

/**
 * Per-radio LoRa/RF configuration: protocol, frequency and modulation parameters.
 */
data class RmnRadioConfig(
    val protocol: RmnProtocol,
    val frequencyHz: Long,
    val bandwidthHz: Int,
    val spreadingFactor: Int,
    val codingRate: Int = 0,
    val syncWord: Int = 0,
    val preambleSymbols: Int = 0,
    val txPowerDbm: Int = 0,
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, protocol.wire.toLong())
        w.uint(2, frequencyHz)
        w.uint(3, bandwidthHz.toLong())
        w.uint(4, spreadingFactor.toLong())
        w.uint(5, codingRate.toLong())
        w.uint(6, syncWord.toLong())
        w.uint(7, preambleSymbols.toLong())
        // Written as int32 rather than uint, so a negative dBm value keeps its sign.
        w.int32(8, txPowerDbm)
    }
    companion object {
        fun read(b: ByteArray): RmnRadioConfig {
            var protocol = RmnProtocol.UNSPECIFIED; var frequencyHz = 0L
            var bandwidthHz = 0; var spreadingFactor = 0; var codingRate = 0
            var syncWord = 0; var preambleSymbols = 0; var txPowerDbm = 0
            val r = RmnReader(b)
            while (true) { val field = r.next(); if (field < 0) break
                when (field) {
                1 -> protocol = RmnProtocol.of(r.int())
                // Kept as the full Long varint because frequencies above Int.MAX_VALUE, about 2.1
                // GHz, would not fit an Int.
                2 -> frequencyHz = r.varint()
                3 -> bandwidthHz = r.int()
                4 -> spreadingFactor = r.int()
                5 -> codingRate = r.int()
                6 -> syncWord = r.int()
                7 -> preambleSymbols = r.int()
                // A negative int32 arrives as a sign-extended varint, and toInt() restores it; for
                // example, -3 comes back as -3.
                8 -> txPowerDbm = r.int()
                else -> r.skip() } }
            return RmnRadioConfig(protocol, frequencyHz, bandwidthHz, spreadingFactor,
                codingRate, syncWord, preambleSymbols, txPowerDbm)
        }
    }
}
