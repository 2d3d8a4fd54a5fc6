/*
 * Wraps a flow, its path, six colours, paints, both contacts with labels, bounds and density as a
 * drawing callback taking a DrawScope. Each call hands every stored value, plus the scope it is
 * given, to drawFlowSegment.
 */
package chat.ramble.android.ui.component

import android.graphics.Paint as AndroidPaint
import android.graphics.RectF
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import chat.ramble.domain.model.Contact
import chat.ramble.domain.relay.PathFlow

/**
 * Paints and bounds are kept as references, not copies. Changing those objects after construction
 * affects later draws.
 */
class `PathSankeyLambda#2`(
    private val `$flow`: PathFlow,
    private val `$path`: Path,
    private val `$colorA`: Long,
    private val `$colorB`: Long,
    private val `$colorC`: Long,
    private val `$colorD`: Long,
    private val `$colorE`: Long,
    private val `$colorF`: Long,
    private val `$fillPaint`: AndroidPaint,
    private val `$stroke`: AndroidPaint,
    private val `$source`: Contact,
    private val `$target`: Contact,
    private val `$sourceLabel`: String,
    private val `$targetLabel`: String,
    private val `$bounds`: RectF,
    private val `$density`: Density,
    private val `$nodeText`: AndroidPaint,
    private val `$countText`: AndroidPaint,
) : Function1<DrawScope, Unit> {
    /**
     * The stored values stay fixed between calls, and only the drawScope differs. Repeated
     * invocations therefore draw the same segment into whatever scope is current.
     */
    override operator fun invoke(drawScope: DrawScope) {
        drawFlowSegment(
            flow = `$flow`,
            path = `$path`,
            colorA = `$colorA`,
            colorB = `$colorB`,
            colorC = `$colorC`,
            colorD = `$colorD`,
            colorE = `$colorE`,
            colorF = `$colorF`,
            fillPaint = `$fillPaint`,
            stroke = `$stroke`,
            source = `$source`,
            target = `$target`,
            sourceLabel = `$sourceLabel`,
            targetLabel = `$targetLabel`,
            bounds = `$bounds`,
            density = `$density`,
            nodeText = `$nodeText`,
            countText = `$countText`,
            drawScope = drawScope,
        )
    }
}
