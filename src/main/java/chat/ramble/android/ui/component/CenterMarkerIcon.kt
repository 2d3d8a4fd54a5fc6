/*
 * Pairs a marker bitmap with its anchorU value.
 */
package chat.ramble.android.ui.component

import android.graphics.Bitmap

internal data class CenterMarkerIcon(val bitmap: Bitmap, val anchorU: Float)
