/*
 * Builds panorama viewpoints for a room from its corner list. The first is a centre frame facing
 * the longest wall's midpoint from the far side of the centroid. Then there is one frame per
 * corner, nudged toward the centroid and facing it. Yaw comes from atan2, so 0 degrees faces +x.
 */
package com.taldefen.roomscanner.pano

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.dist
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

fun framesFor(room: Room): List<PanoFrame> {
    // With fewer than three corners there is no polygon, so one fixed fallback frame is returned.
    if (room.corners.size < 3) return listOf(PanoFrame("Centre", 72.0, 60.0, 0.0))
    val cx = room.corners.sumOf { it.x } / room.corners.size
    val cy = room.corners.sumOf { it.y } / room.corners.size
    val frames = mutableListOf<PanoFrame>()

    // Midpoint of the longest wall; the centre frame looks at it from the opposite side.
    var best = 0.0
    var mx = cx; var my = cy
    for (i in room.corners.indices) {
        val a = room.corners[i]; val b = room.corners[(i + 1) % room.corners.size]
        val dx = (a.x + b.x) / 2; val dy = (a.y + b.y) / 2
        val d = dist(a, b)
        if (d > best) { best = d; mx = dx; my = dy }
    }
    val back = 0.45
    // For example, with the centroid at (100,100) and the midpoint at (100,40), the eye lands at
    // (100,127).
    val ex = cx + (cx - mx) * back; val ey = cy + (cy - my) * back
    frames += PanoFrame("Centre", ex, ey, Math.toDegrees(atan2(my - ey, mx - ex)))

    // One frame per corner, stepped inwards and facing the centroid.
    room.corners.forEachIndexed { i, c ->
        val dx = cx - c.x; val dy = cy - c.y
        // Clamping to 1 avoids dividing by zero when a corner lies on the centroid.
        val len = sqrt(dx * dx + dy * dy).coerceAtLeast(1.0)
        val ux = dx / len; val uy = dy / len
        // The inset is capped at 18 and at 40% of the distance, so a frame never passes the
        // centroid.
        val inset = min(18.0, len * 0.40)
        val corx = c.x + ux * inset; val cory = c.y + uy * inset
        frames += PanoFrame("Corner ${i + 1}", corx, cory, Math.toDegrees(atan2(cy - cory, cx - corx)))
    }
    return frames
}

/**
 * Draws the room as seen from a frame's eye point: each wall (from the corners) and each design
 * item in its colour, as vertical bands across the field of view. A horizontal drag turns the view
 * and reports it through the callback set with setOnUserMoved.
 */
class PanoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var room: Room? = null
    private var eyeX = 72.0
    private var eyeY = 60.0
    private var yawDeg = 0.0
    private var lastX = 0f
    private var onUserMoved: (() -> Unit)? = null
    private val wallPaint = Paint().apply { color = Color.rgb(200, 190, 170) }
    private val edgePaint = Paint().apply { color = Color.DKGRAY; strokeWidth = 3f }
    private val itemPaint = Paint()

    fun setRoom(r: Room?) { room = r; invalidate() }

    fun setFrame(f: PanoFrame) { eyeX = f.eyeX; eyeY = f.eyeY; yawDeg = f.yawDeg; invalidate() }

    fun setOnUserMoved(cb: () -> Unit) { onUserMoved = cb }

    /** Screen x of a plan point, or null when it lies outside the 90° field of view. */
    private fun screenX(x: Double, y: Double): Float? {
        var a = Math.toDegrees(atan2(y - eyeY, x - eyeX)) - yawDeg
        a = ((a + 540.0) % 360.0) - 180.0
        if (a < -FOV / 2 || a > FOV / 2) return null
        return (width / 2.0 + a / FOV * width).toFloat()
    }

    /** Draws a wall or item from a to b in pieces, so the part inside the field of view shows. */
    private fun band(canvas: Canvas, ax: Double, ay: Double, bx: Double, by: Double,
                     heightIn: Double, paint: Paint) {
        for (i in 0 until PIECES) {
            val t0 = i.toDouble() / PIECES; val t1 = (i + 1.0) / PIECES
            piece(canvas, ax + (bx - ax) * t0, ay + (by - ay) * t0, ax + (bx - ax) * t1, ay + (by - ay) * t1, heightIn, paint, i == 0)
        }
    }

    private fun piece(canvas: Canvas, ax: Double, ay: Double, bx: Double, by: Double,
                      heightIn: Double, paint: Paint, edge: Boolean) {
        val sa = screenX(ax, ay) ?: return
        val sb = screenX(bx, by) ?: return
        val h = { x: Double, y: Double ->
            (heightIn / sqrt((x - eyeX) * (x - eyeX) + (y - eyeY) * (y - eyeY)).coerceAtLeast(1.0) * height / 2).toFloat()
        }
        val path = Path().apply {
            moveTo(sa, height / 2f - h(ax, ay)); lineTo(sb, height / 2f - h(bx, by))
            lineTo(sb, height / 2f + h(bx, by) / 2); lineTo(sa, height / 2f + h(ax, ay) / 2); close()
        }
        canvas.drawPath(path, paint)
        if (edge) canvas.drawLine(sa, height / 2f - h(ax, ay), sa, height / 2f + h(ax, ay) / 2, edgePaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = room ?: return
        for (i in r.corners.indices) {
            val a = r.corners[i]; val b = r.corners[(i + 1) % r.corners.size]
            band(canvas, a.x, a.y, b.x, b.y, 96.0, wallPaint)
        }
        for (item in r.items) {
            itemPaint.color = item.color
            band(canvas, item.x - item.w / 2, item.y, item.x + item.w / 2, item.y, 30.0, itemPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; return true }
            MotionEvent.ACTION_MOVE -> {
                if (width > 0) yawDeg -= (event.x - lastX) / width * FOV
                lastX = event.x
                invalidate(); onUserMoved?.invoke(); return true
            }
        }
        return super.onTouchEvent(event)
    }

    private companion object { const val FOV = 90.0; const val PIECES = 48 }
}
