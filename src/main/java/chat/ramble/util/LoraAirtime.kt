/*
 * Estimates LoRa transmit duration in milliseconds for a text body. loraParams takes spreading
 * factor, bandwidth and coding rate from the node's reported values only when all three are
 * positive. Otherwise it takes them from a fixed table selected by modemPreset. estimateMs feeds
 * the chosen values into the symbol-time and symbol-count formula.
 */
package chat.ramble.util

import chat.ramble.domain.model.Node
import kotlin.math.ceil
import kotlin.math.pow

/** Approximate on-air time (ms) for a LoRa transmission, using the LoRa airtime formula.
 *  Prefers the modulation parameters reported by the node (SF / bandwidth / coding rate);
 *  falls back to a parameter table keyed by the node's modem preset when they are missing
 *  or zero, or there's no node. */
object LoraAirtime {

    private fun loraParams(node: Node?): LoraParams {
        val spreadFactor = node?.spreadFactor ?: 0
        val bandwidth = node?.bandwidth ?: 0
        val codingRate = node?.codingRate ?: 0
        // Use the radio's own modulation params when it reported them; else the preset table.
        if (node != null && spreadFactor > 0 && bandwidth > 0 && codingRate > 0) {
            // Subtracting 4 turns a reported coding rate of 5 into cr 1; the symbol count adds the
            // 4 back, so that count is multiplied by 5.
            return LoraParams(spreadFactor.toDouble(), bandwidth.toDouble(), (codingRate - 4).toDouble(), 16.0)
        }
        // Any preset outside 1..7, including the 0 used for a null node, falls to the last row.
        return when (node?.modemPreset ?: 0) {
            1 -> LoraParams(12.0, 125000.0, 4.0, 16.0)
            2 -> LoraParams(12.0, 62500.0, 4.0, 16.0)
            3 -> LoraParams(10.0, 250000.0, 4.0, 16.0)
            4 -> LoraParams(10.0, 500000.0, 4.0, 16.0)
            5 -> LoraParams(9.0, 250000.0, 4.0, 16.0)
            6 -> LoraParams(9.0, 500000.0, 4.0, 16.0)
            7 -> LoraParams(7.0, 500000.0, 1.0, 16.0)
            else -> LoraParams(11.0, 250000.0, 4.0, 16.0)
        }
    }

    fun estimateMs(body: String, node: Node?): Int {
        val params = loraParams(node)
        val sf = params.sf
        val bw = params.bw
        val cr = params.cr
        val pl = maxOf(16, body.encodeToByteArray().size + 26).toDouble()
        val tSym = 2.0.pow(sf) / bw
        // Low data rate optimisation is assumed on when the symbol time exceeds 16 ms.
        val ldro = if (tSym > 0.016) 1.0 else 0.0
        val tPreamble = (params.preamble + 4.25) * tSym
        val nSym = 8.0 + maxOf(ceil((8.0 * pl - 4.0 * sf + 44.0) / (4.0 * (sf - 2.0 * ldro))) * (cr + 4.0), 0.0)
        // Example with the fallback row and a 2-byte body: pl is 28 and tSym is 0.008192 s, so
        // ldro is off. The preamble takes 0.166 s. ceil(224 / 44) = 6, times 8 plus 8 gives 56
        // symbols, for a total of 624 ms.
        return ((tPreamble + nSym * tSym) * 1000).toInt()
    }

    private data class LoraParams(
        val sf: Double,
        val bw: Double,
        val cr: Double,
        val preamble: Double,
    )
}
