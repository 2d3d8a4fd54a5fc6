/*
 * A QR code as a square grid of modules, encoded by ZXing with medium error correction and UTF-8
 * text, so share links with non-ASCII names scan back unchanged.
 */
package chat.ramble.util

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

class QrCode private constructor(private val modules: Array<BooleanArray>) {
    /** Modules per side, without a quiet zone. */
    val size: Int get() = modules.size

    /** Whether the module at column [x], row [y] is dark. */
    fun isDark(x: Int, y: Int): Boolean = modules[y][x]

    companion object {
        fun encode(text: String): QrCode {
            val hints = mapOf(EncodeHintType.CHARACTER_SET to Charsets.UTF_8.name())
            val matrix = Encoder.encode(text, ErrorCorrectionLevel.M, hints).matrix
            return QrCode(Array(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix.get(x, y).toInt() == 1 } })
        }
    }
}
