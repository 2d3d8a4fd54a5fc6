/*
 * Shows a chat image token decoded from a message body. The image is drawn at its own aspect ratio
 * without smoothing, since most are small pixel-art palettes, and clipped to rounded corners.
 */
package chat.ramble.android.ui.component

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import chat.ramble.util.MessageImage

@Composable
fun MessageImageView(image: MessageImage, modifier: Modifier = Modifier) {
    val bitmap = remember(image.text) { messageImageBitmap(image) }
    Image(
        bitmap = bitmap,
        contentDescription = "Image",
        modifier = modifier
            .widthIn(max = 240.dp)
            .aspectRatio(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
            .clip(RoundedCornerShape(8.dp)),
        contentScale = ContentScale.Fit,
        filterQuality = FilterQuality.None,
    )
}

/** The decoded image as a bitmap, one pixel per cell (per sub-cell for a smooth image). */
internal fun messageImageBitmap(image: MessageImage): ImageBitmap {
    val mco = image.image
    val width = if (mco.isSmooth) mco.bitmapWidth else mco.width
    val height = if (mco.isSmooth) mco.bitmapHeight else mco.height
    return Bitmap.createBitmap(mco.argb(), width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
