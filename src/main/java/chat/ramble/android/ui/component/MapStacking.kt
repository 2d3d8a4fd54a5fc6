/*
 * The map kit for markers that share one spot: the role order that decides which contact of a
 * stack is drawn on top, shifting a marker's icon off the stack centre, the count badges drawn on
 * collapsed stacks (StackBadgeMarkers), and the overlay that spreads one stack out around a close
 * button so each member can be tapped (StackSpreadOverlay). Offsets are in dp with y pointing down,
 * as channelMapStackOffset returns them.
 */
package chat.ramble.android.ui.component

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.channelMapStackBadgeOffset
import chat.ramble.domain.model.channelMapStackCloseSize
import chat.ramble.domain.model.channelMapStackOffset
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import kotlin.math.hypot

/** A contact's marker in a stack. */
class StackedMarker(
    val contact: Contact,
    val marker: Marker,
)

/**
 * Draw order of roles in a stack, lower first: repeaters and routers, then gateways and base
 * stations, then people, then anything unknown.
 */
internal fun rolePriority(role: ContactRole?): Int = when (role) {
    ContactRole.REPEATER, ContactRole.ROUTER, ContactRole.ROUTER_LATE, ContactRole.APRS_DIGIPEATER -> 0
    ContactRole.APRS_IGATE, ContactRole.CLIENT_BASE, ContactRole.APRS_WEATHER -> 1
    ContactRole.CLIENT, ContactRole.CLIENT_MUTE, ContactRole.CLIENT_HIDDEN, ContactRole.COMPANION,
    ContactRole.APRS_STATION -> 2
    else -> 3
}

/** Moves [marker]'s icon [dx], [dy] dp off its position by moving the anchor the other way. */
internal fun offsetIcon(marker: Marker, dx: Double, dy: Double, density: Float) {
    val icon = marker.icon ?: return
    val w = icon.intrinsicWidth.coerceAtLeast(1)
    val h = icon.intrinsicHeight.coerceAtLeast(1)
    marker.setAnchor(
        (0.5 - dx * density / w).toFloat(),
        (0.5 - dy * density / h).toFloat(),
    )
}

/** A round badge with [text], [argb] filled, white text. */
private fun badgeBitmap(text: String, argb: Int, density: Float): Bitmap {
    val px = (18 * density).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val r = px / 2f
    canvas.drawCircle(r, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() })
    canvas.drawCircle(r, r, r - 1.5f * density, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb })
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
        textSize = 10f * density
    }
    canvas.drawText(text, r, r - (paint.descent() + paint.ascent()) / 2f, paint)
    return bmp
}

/** The count badges of collapsed stacks, one marker per stack key. */
class StackBadgeMarkers {
    /** A stack of [count] markers at [position], the largest of them [markerSizeDp] wide. */
    data class Spec(val position: GeoPoint, val count: Int, val markerSizeDp: Double)

    private val placed = mutableMapOf<String, Pair<Spec, Marker>>()

    /**
     * Makes the badges on [mapView] match [specs]: stale ones are removed, changed ones rebuilt.
     * The [self] dot, when given, is moved back on top. Tapping a badge passes its stack key to
     * [onTap].
     */
    fun sync(
        mapView: MapView,
        specs: Map<String, Spec>,
        badgeArgb: Int,
        density: Float,
        resources: Resources,
        self: Marker?,
        onTap: (String) -> Unit,
    ) {
        val gone = placed.keys - specs.keys
        for (key in gone) placed.remove(key)?.let { mapView.overlays.remove(it.second) }
        for ((key, spec) in specs) {
            val existing = placed[key]
            if (existing != null && existing.first == spec) continue
            existing?.let { mapView.overlays.remove(it.second) }
            val marker = Marker(mapView)
            marker.position = spec.position
            marker.icon = BitmapDrawable(resources, badgeBitmap(spec.count.toString(), badgeArgb, density))
            val (dx, dy) = channelMapStackBadgeOffset(spec.markerSizeDp)
            offsetIcon(marker, dx, dy, density)
            marker.setInfoWindow(null)
            marker.setOnMarkerClickListener { _, _ ->
                onTap(key)
                true
            }
            placed[key] = spec to marker
            mapView.overlays.add(marker)
        }
        self?.let {
            mapView.overlays.remove(it)
            mapView.overlays.add(it)
        }
    }

    /** Forgets every badge; the caller has already dropped the map's overlays. */
    fun clear() {
        placed.clear()
    }
}

/**
 * One stack spread out around its [anchor]: each member's bitmap at its expanded offset, and a
 * close button in the middle. A tap on a member passes its contact to [onMemberTap]; a tap on the
 * close button calls [onClose]. Other taps go on to the map.
 */
class StackSpreadOverlay(
    val key: String,
    private val anchor: GeoPoint,
    private val members: List<Member>,
    private val sizeDp: Double,
    private val density: Float,
    private val onClose: () -> Unit,
    private val onMemberTap: (Contact) -> Unit,
) : Overlay() {
    /** A stack member and its rendered marker bitmap. */
    class Member(val contact: Contact, val stackIndex: Int, val bitmap: Bitmap)

    private val point = Point()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xEEFFFFFF.toInt() }
    private val cross = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF444444.toInt()
        strokeWidth = 2f
        style = Paint.Style.STROKE
    }

    private fun memberCentre(member: Member): Pair<Float, Float> {
        val (dx, dy) = channelMapStackOffset(member.stackIndex, members.size, sizeDp, expanded = true)
        return (point.x + dx * density).toFloat() to (point.y + dy * density).toFloat()
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        mapView.projection.toPixels(anchor, point)
        val closeRadius = (channelMapStackCloseSize(sizeDp) * density / 2).toFloat()
        canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), closeRadius, fill)
        val arm = closeRadius * 0.4f
        cross.strokeWidth = 2f * density
        canvas.drawLine(point.x - arm, point.y - arm, point.x + arm, point.y + arm, cross)
        canvas.drawLine(point.x - arm, point.y + arm, point.x + arm, point.y - arm, cross)
        for (member in members) {
            val (cx, cy) = memberCentre(member)
            canvas.drawBitmap(member.bitmap, cx - member.bitmap.width / 2f, cy - member.bitmap.height / 2f, null)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        mapView.projection.toPixels(anchor, point)
        val hitRadius = sizeDp * density / 2
        // The last drawn member is on top, so it is hit first.
        for (member in members.asReversed()) {
            val (cx, cy) = memberCentre(member)
            if (hypot((e.x - cx).toDouble(), (e.y - cy).toDouble()) <= hitRadius) {
                onMemberTap(member.contact)
                return true
            }
        }
        val closeRadius = channelMapStackCloseSize(sizeDp) * density / 2
        if (hypot((e.x - point.x).toDouble(), (e.y - point.y).toDouble()) <= closeRadius) {
            onClose()
            return true
        }
        return false
    }
}
