/*
 * Measures text width and cap height, and renders positioned lines into a byte buffer of the given
 * pixel size.
 */
package chat.ramble.domain.mcoimg

internal interface McoTextBackend {
    fun measure(text: String,fontPx: Float): Float
    fun capHeight(fontPx: Float): Float
    fun draw(lines: List<McoTextLine>,fontPx: Float,widthPx: Int,heightPx: Int): ByteArray
}
