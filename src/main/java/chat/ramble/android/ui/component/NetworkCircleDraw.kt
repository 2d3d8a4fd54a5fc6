/*
 * Holds a Float provider and two Long values so that networkRailDraw can run later against
 * whatever DrawScope it is given.
 */
package chat.ramble.android.ui.component

import androidx.compose.ui.graphics.drawscope.DrawScope

class NetworkCircleDraw( private val valueProvider: () -> Float,  private val primary: Long,  private val secondary: Long) : Function1<Any, Any> {
    public override operator fun invoke(scope: Any): Any {
        return networkRailDraw(this.valueProvider, this.primary, this.secondary, scope as DrawScope)
    }
}
