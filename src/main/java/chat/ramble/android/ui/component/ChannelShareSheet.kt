/*
 * Builds modal bottom sheets that show a link as a QR code and as selectable text, with buttons to
 * copy it, share it through the system chooser, or save the QR as a PNG. ChannelShareSheet and
 * ContactShareSheet only choose a title and caption and then hand off to LinkShareSheet, which
 * owns the layout and all the actions. The same QrCode is drawn in two ways: QrImage paints it
 * onto a Compose canvas for display, and qrBitmap turns it into a 1024-pixel Android bitmap once
 * the user picks a save location. Both add a four-module white quiet zone, use whole-number cell
 * sizes and center any leftover space.
 */
package chat.ramble.android.ui.component

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.label
import chat.ramble.util.QrCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bottom sheet showing a group-channel link + QR code.
 *  Scanning just adds the channel; nothing else about
 *  the node's settings changes. */
@Composable
fun ChannelShareSheet(
    channelLabel: String,
    protocol: NodeProtocol,
    url: String,
    qr: QrCode,
    onDismiss: () -> Unit,
) {
    // The caller supplies both url and qr, and nothing here checks that they match: the QR is what
    // gets drawn and saved, while the url is what gets shown, copied and shared.
    LinkShareSheet(
        title = "Share $channelLabel",
        caption = "Scan with the ${protocol.label} app to add this channel — nothing else about the node's settings changes.",
        url = url,
        qr = qr,
        onDismiss = onDismiss,
    )
}

/** Shows a single-contact link and its QR code. For APRS contacts the
 *  caption points at the station's page on aprs.fi. */
@Composable
fun ContactShareSheet(
    contact: Contact,
    url: String,
    onDismiss: () -> Unit,
) {
    // Keyed on url, so the QR is encoded again only when the link changes, not on every
    // recomposition.
    val qr = remember(url) { QrCode.encode(url) }
    val shortName = contact.shortName
    // The title uses shortName when it is non-null and falls back to displayName otherwise. The
    // save button later strips the leading "Share " from this title to name the file.
    LinkShareSheet(
        title = "Share ${shortName ?: contact.displayName}",
        caption = if (contact.protocol == NodeProtocol.APRS) {
            "Opens this station's page on aprs.fi."
        } else {
            "Scan with the ${contact.protocol.label} app to add this contact."
        },
        url = url,
        qr = qr,
        onDismiss = onDismiss,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkShareSheet(
    title: String,
    caption: String,
    url: String,
    qr: QrCode,
    onDismiss: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // "Save QR Code": saves to whatever location the user picks via the
    // system document picker, named after this sheet's title.
    var saved by remember { mutableStateOf(false) }
    // This scope is tied to the sheet's composition, so a save still running when the sheet leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // The launcher takes the suggested file name as input. Its callback receives null when the
    // user cancels the picker, and then nothing is written.
    val saveQrLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
    ) { uri ->
        if (uri != null) {
            // The PNG encoding and the stream write run on Dispatchers.IO. Only the resulting
            // Boolean comes back to this scope, where it updates the state.
            scope.launch {
                val wrote = withContext(Dispatchers.IO) {
                    // runCatching turns any exception from opening the stream, drawing or
                    // compressing into wrote = false. The use block closes the stream even when
                    // writing throws.
                    uri.runCatching {
                        context.contentResolver.openOutputStream(this)?.use { stream ->
                            qrBitmap(qr, px = 1024)
                                .compress(Bitmap.CompressFormat.PNG, 100, stream)
                        }
                    }.getOrNull() == true
                }
                // saved switches the save button to a check icon and the "Saved" label. No code
                // here sets it back to false, so it stays that way for the rest of this sheet's
                // composition.
                if (wrote) saved = true
            }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The vertical scroll lets the QR, URL and buttons stay reachable when the sheet is taller
        // than the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            Text(
                caption,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 16.dp),
            )

            // Shown at a fixed 260dp. QrImage forces a square and picks the largest whole cell
            // size that fits this size.
            QrImage(qr, modifier = Modifier.size(260.dp))

            // Inside SelectionContainer the user can select part of the URL by hand, on top of the
            // Copy button.
            SelectionContainer {
                Text(
                    url,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Copy (icon + "Copy"/"Copied" flip, then reverts after a
                // beat).
                val btnCopied = remember { mutableStateOf(false) }
                // The effect restarts each time btnCopied.value changes and passes the state
                // holder to resetCopied.
                LaunchedEffect(btnCopied.value) { resetCopied(btnCopied) }
                // The clipboard gets the plain URL. Setting btnCopied to true recomposes
                // CopyButtonContent and restarts the effect above.
                OutlinedButton(onClick = {
                    clipboard.setText(AnnotatedString(url))
                    btnCopied.value = true
                }) {
                    CopyButtonContent(btnCopied)
                }
                // Sends the URL as a plain-text ACTION_SEND, wrapped in a chooser that uses the
                // sheet title as its heading.
                Button(onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, url)
                    }
                    context.startActivity(Intent.createChooser(intent, title))
                }) {
                    androidx.compose.material3.Icon(
                        Icons.Default.Share,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Share")
                }
            }

            // For example, the title "Share Base:Camp/1" becomes "Base:Camp/1", then
            // "Base_Camp_1", so the picker suggests "Base_Camp_1 QR.png".
            OutlinedButton(
                onClick = {
                    // "Share " strip off the title prefix to name the saved
                    // file after the channel/contact, not "Share …".
                    val name = title.removePrefix("Share ").fileSafe()
                    saveQrLauncher.launch("$name QR.png")
                },
                modifier = Modifier.padding(top = 12.dp),
            ) {
                androidx.compose.material3.Icon(
                    if (saved) Icons.Default.Check else Icons.Default.Download,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(if (saved) "Saved" else "Save QR Code")
            }
        }
    }
}

private fun String.fileSafe(): String {
    // Each character in the set backslash, slash, colon, asterisk, question mark, double quote,
    // angle brackets or pipe becomes an underscore. Leading and trailing whitespace is then
    // trimmed.
    val cleaned = Regex("""[\\/:*?"<>|]""").replace(this, "_").trim()
    // When the title after the prefix is empty or only whitespace, the file is named "Ramble"
    // instead.
    return cleaned.ifEmpty { "Ramble" }
}

/** Rasterize a matrix to a [px]-square bitmap (black modules on white), for
 *  saving. Same 4-module quiet zone + largest-integer-cell scaling as [QrImage]. */
private fun qrBitmap(qr: QrCode, px: Int): Bitmap {
    // Each side has 4 quiet-zone modules, so the grid is qr.size + 8 cells wide.
    val total = qr.size + 8
    // Integer division floors the cell size. For qr.size 29, total is 37, cell is 1024 / 37 = 27,
    // and the grid covers 999 pixels.
    val cell = px / total
    // In that example, the 25 spare pixels give an offset of 12, which centers the grid in the
    // bitmap.
    val offset = (px - total * cell) / 2
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    // Painting white first fills the quiet zone and the centering margin. Only the dark modules
    // need drawing after that.
    bmp.eraseColor(android.graphics.Color.WHITE)
    val canvas = android.graphics.Canvas(bmp)
    val paint = Paint().apply { color = android.graphics.Color.BLACK }
    for (row in 0 until qr.size) {
        for (col in 0 until qr.size) {
            if (qr.isDark(col, row)) {
                // Adding 4 moves each module past the quiet zone on the left and top.
                val x = col + 4
                val y = row + 4
                canvas.drawRect(
                    (x * cell + offset).toFloat(),
                    (y * cell + offset).toFloat(),
                    (x * cell + offset + cell).toFloat(),
                    (y * cell + offset + cell).toFloat(),
                    paint,
                )
            }
        }
    }
    return bmp
}

/** Canvas-rendered QR: black modules on white,
 *  4-module quiet zone, biggest cell that fits. */
@Composable
private fun QrImage(qr: QrCode, modifier: Modifier = Modifier) {
    // Four modules of white quiet zone on each side, the same margin qrBitmap uses.
    val quiet = 4
    Canvas(modifier = modifier.clip(RoundedCornerShape(12.dp)).aspectRatio(1f)) {
        val total = qr.size + quiet * 2
        // floor keeps cells at a whole number of pixels. For a canvas 780 pixels wide and qr.size
        // 25, total is 33, cell is floor(23.6) = 23, and the grid covers 759 pixels.
        val cell = kotlin.math.floor(size.minDimension / total)
        val drawn = total * cell
        // The spare 21 pixels in that example are split evenly, giving 10.5 on each side.
        val offsetX = (size.width - drawn) / 2
        val offsetY = (size.height - drawn) / 2
        // The whole canvas, margin included, is painted white before any modules, so dark cells
        // sit on a white background inside the rounded clip.
        drawRect(
            color = Color.White,
            topLeft = Offset.Zero,
            size = size,
        )
        for (y in 0 until qr.size) {
            for (x in 0 until qr.size) {
                // isDark is read as (column, row), matching the (col, row) order qrBitmap uses.
                if (qr.isDark(x, y)) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(offsetX + (x + quiet) * cell, offsetY + (y + quiet) * cell),
                        size = Size(cell.toFloat(), cell.toFloat()),
                    )
                }
            }
        }
    }
}
