/*
 * Implements McoTextBackend with Android graphics: measure and capHeight size text with a fresh
 * Paint, and draw renders positioned lines into an ALPHA_8 bitmap and returns its pixel bytes, so
 * callers get a one-byte coverage mask per pixel, not colour.
 */
package chat.ramble.domain.mcoimg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import java.nio.ByteBuffer

/**
 * The native text renderer for Android: system default face, white,
 * anti-aliased, drawn into an ALPHA_8 bitmap.
 */
internal object AndroidTextBackend : McoTextBackend {

    /**
     * Built anew on every call, so measure, capHeight and draw never share Paint state but always
     * use the same face and size.
     */
    private fun paint(fontPx: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT
        textSize = fontPx
        color = Color.WHITE
    }

    override fun measure(text: String, fontPx: Float): Float = paint(fontPx).measureText(text)

    override fun capHeight(fontPx: Float): Float {
        val bounds = Rect()
        paint(fontPx).getTextBounds("H", 0, 1, bounds)
        return bounds.height().toFloat()
    }

    override fun draw(lines: List<McoTextLine>, fontPx: Float, widthPx: Int, heightPx: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ALPHA_8)
        try {
            val canvas = Canvas(bitmap)
            val p = paint(fontPx)
            for (line in lines) {
                canvas.drawText(line.text, line.x, line.baseline, p)
            }
            val buffer = ByteBuffer.allocate(bitmap.byteCount)
            bitmap.copyPixelsToBuffer(buffer)
            return buffer.array()
        } finally {
            // Recycling in finally frees the bitmap even when drawing or copying throws; the
            // returned array belongs to the ByteBuffer.
            bitmap.recycle()
        }
    }
}
