/*
 * Packs every argument of networkRailContent into one object so that Compose can later call it as
 * a two-argument function, supplying only the Composer and an Int.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import chat.ramble.android.ui.screen.HomePane

class NetworkRailComposeLambda(  private val pane: HomePane,   private val firstCallback: (String) -> Unit,   private val secondCallback: (String) -> Unit,   private val firstAction: () -> Unit,   private val secondAction: () -> Unit,   private val thirdAction: () -> Unit,   private val fourthAction: () -> Unit,   private val fifthAction: () -> Unit,   private val modifier: Modifier,   private val contentPadding: PaddingValues,   private val changed: Int,   private val defaults: Int) : Function2<Any?, Any?, Any> {
    public override operator fun invoke(p1: Any?, p2: Any?): Any {
        // The first argument must be a Composer and the second an Int, or the casts throw
        // ClassCastException. The stored changed and defaults values pass through unchanged.
        return networkRailContent(  this.pane,   this.firstCallback,   this.secondCallback,   this.firstAction,   this.secondAction,   this.thirdAction,   this.fourthAction,   this.fifthAction,   this.modifier,   this.contentPadding,   this.changed,   this.defaults,   p1 as Composer,   p2 as Int)
   }
}
