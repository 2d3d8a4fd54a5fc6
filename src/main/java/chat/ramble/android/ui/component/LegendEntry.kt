package chat.ramble.android.ui.component

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row in the legend. [detail] fills the secondary line; a non-null [tint] colours
 * the icon; [live] marks the entry as live.
 */
internal class LegendEntry(
  val icon: ImageVector,
  val label: String,
  val detail: String,
  val tint: Color? = null,
  val live: Boolean = false,
)
