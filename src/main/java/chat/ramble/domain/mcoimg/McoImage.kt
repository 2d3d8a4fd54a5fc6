/*
 * Holds a cell image in one of two forms and flattens it for drawing. Palette images index
 * profile.colors, and cells equal to transparentColor come out fully transparent; smooth images
 * carry ARGB and bypass the palette. argb and rgba read cells in the same row order.
 */
package chat.ramble.domain.mcoimg

/**
 * An image as a grid of cells plus the palette profile they index. Two
 * payloads share the shape:
 *
 * - **byte-indexed** (the default): `pixels` holds one palette index per cell.
 * - **exact ARGB** ([isSmooth]): `smooth` holds the colours directly.
 *
 * @param pixels cells row by row: `pixels[y * width + x]`, each a palette index.
 * @param transparentColor palette index drawn as transparent; null when none.
 * @param detail bitmap pixels per cell along each axis (the bitmap is
 *   [width]×[detail] by [height]×[detail]).
 */
class McoImage(
    val width: Int,
    val height: Int,
    val profile: McoPaletteProfile,
    val pixels: IntArray,
    val transparentColor: Int?,
    val detail: Int = 1,
    private val smooth: IntArray? = null,
) {
    /** True when the image carries exact ARGB colours. */
    val isSmooth: Boolean get() = smooth != null

    /**
     * For example, width 10 at detail 3 gives a 30-pixel-wide bitmap, and a 10×8 image at that
     * detail has weight 720.
     */
    val bitmapWidth: Int get() = width * detail
    val bitmapHeight: Int get() = height * detail

    /** Cell count scaled by [detail] on both axes. */
    val weight: Int get() = pixels.size * detail * detail

    /** Opaque ARGB per cell, transparent cells as 0; smooth images return their colours as they are. */
    fun argb(): IntArray {
        // The smooth array itself is returned, so writes by the caller change this image.
        smooth?.let { return it }
        val colors = profile.colors
        return IntArray(pixels.size) { i ->
            val cell = pixels[i]
            if (transparentColor != null && cell == transparentColor) {
                0
            } else {
                // Palette entries get full alpha, e.g. 0x336699 becomes 0xFF336699.
                0xFF000000.toInt() or colors[cell]
            }
        }
    }

    /**
     * RGBA bytes per cell. Smooth colours are premultiplied by their alpha;
     * transparent cells stay all zero.
     */
    fun rgba(): ByteArray {
        smooth?.let { aarrggbb ->
            val out = ByteArray(aarrggbb.size * 4)
            for (i in aarrggbb.indices) {
                val c = aarrggbb[i]
                val alpha = (c ushr 24) and 0xFF
                if (alpha == 0) continue
                // Premultiply with rounding: red 200 at alpha 128 gives (25600 + 127) / 255 = 100,
                // and alpha 255 leaves a channel unchanged; alpha 0 cells stay zero.
                out[i * 4] = (((c shr 16) and 0xFF) * alpha + 127).div(255).toByte()
                out[i * 4 + 1] = (((c shr 8) and 0xFF) * alpha + 127).div(255).toByte()
                out[i * 4 + 2] = ((c and 0xFF) * alpha + 127).div(255).toByte()
                out[i * 4 + 3] = alpha.toByte()
            }
            return out
        }
        val colors = profile.colors
        val out = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            val cell = pixels[i]
            if (transparentColor != null && cell == transparentColor) continue
            val color = colors[cell]
            // toByte keeps the low 8 bits, so 0x336699 writes 0x33, 0x66, 0x99, then 0xFF.
            out[i * 4] = (color shr 16).toByte()
            out[i * 4 + 1] = (color shr 8).toByte()
            out[i * 4 + 2] = color.toByte()
            out[i * 4 + 3] = 0xFF.toByte()
        }
        return out
    }
}
