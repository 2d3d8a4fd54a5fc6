/*
 * Captures the arguments of a composable call and, when invoked with a Composer and a changed
 * mask, replays them through channelPositionMapLambda5, matching the (Composer, Int) -> Unit shape
 * of a composable function value.
 */
package chat.ramble.android.ui.component

class ChannelPositionMapLambda5(
    private val title: String,
    private val nodes: List<chat.ramble.domain.model.ChannelMapNode>,
    private val routes: List<chat.ramble.android.ui.component.MapRoute>,
    private val labels: List<chat.ramble.android.ui.component.MapLabel>,
    private val onSelect: (String?) -> kotlin.Unit,
    private val modifier: androidx.compose.ui.Modifier,
    private val content: @androidx.compose.runtime.Composable (() -> kotlin.Unit),
    private val items: List<String>,
    private val extras: Map<String, String>,
    private val keys: Set<String>,
    private val paths: List<String>,
    private val filters: Set<String>,
    private val subtitle: String?,
    private val enabled: Boolean,
    private val minCount: Int,
    private val maxCount: Int,
    private val step: Int
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
      // The composer and changed value go last and untouched; the captured fields keep their
      // declaration order, so minCount, maxCount and step must not be reordered.
      channelPositionMapLambda5(title,nodes,routes,labels,onSelect,modifier,content,items,extras,keys,paths,filters,subtitle,enabled,minCount,maxCount,step,composer,changed)
    }
}
