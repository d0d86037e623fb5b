/*
 * Draws a room's floor plan scaled to fit the view and lets the user tap an item to select it and
 * drag it around. Each onDraw recomputes one scale and offset from the corners' bounding box, and
 * toView and toRoom share that transform, so touch handling uses whatever transform the last draw
 * produced. A down event selects the topmost item under the finger and starts a drag. Move events
 * then write the new position straight into that item in the room model and call onItemMoved. Up
 * or cancel ends the drag but keeps the selection.
 */
package com.taldefen.roomscanner.design

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.taldefen.roomscanner.model.DesignItem
import com.taldefen.roomscanner.model.Pt
import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.formatInches
import kotlin.math.max
import kotlin.math.min

/** Top-down plan view. Draws the room outline + colored furniture rects, handles taps (select) and drags (move). */
class PlanView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Replacing the room clears selectedId, because the old id may not exist in the new room; both
     * setters trigger a redraw.
     */
    var room: Room? = null
        set(value) { field = value; selectedId = null; invalidate() }

    var selectedId: String? = null
        set(value) { field = value; invalidate() }

    /**
     * Invoked on every down event with the hit item, or with null when the tap missed all items.
     */
    var onSelectionChanged: ((DesignItem?) -> Unit)? = null
    /**
     * Fired after each drag step, once the item's x and y have already been changed in place.
     */
    var onItemMoved: (() -> Unit)? = null

    /**
     * scale is pixels per room unit; offX and offY are where the room origin lands in pixels, and
     * all three are set in computeTransform.
     */
    private var scale = 1f
    private var offX = 0f
    private var offY = 0f
    private var dragging = false

    private val floorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(245, 240, 225); style = Paint.Style.FILL }
    private val wallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(40, 40, 50); style = Paint.Style.STROKE; strokeWidth = 10f }
    private val itemPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val itemEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; style = Paint.Style.STROKE; strokeWidth = 3f }
    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 200, 40); style = Paint.Style.STROKE; strokeWidth = 6f }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 34f; textAlign = Paint.Align.CENTER }
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 30f; textAlign = Paint.Align.CENTER }

    /**
     * Searches the items by id on each call and returns null when nothing is selected or the id is
     * absent.
     */
    fun selectedItem(): DesignItem? = room?.items?.firstOrNull { it.id == selectedId }

    /**
     * Returns the min and max corners of the room's axis-aligned box, falling back to a 144 by 120
     * box at the origin when there is no room or no corners.
     */
    private fun bounds(): Pair<Pt, Pt> {
        val r = room ?: return Pt(0.0, 0.0) to Pt(144.0, 120.0)
        if (r.corners.isEmpty()) return Pt(0.0, 0.0) to Pt(144.0, 120.0)
        var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        r.corners.forEach { p ->
            minX = min(minX, p.x); minY = min(minY, p.y); maxX = max(maxX, p.x); maxY = max(maxY, p.y)
        }
        return Pt(minX, minY) to Pt(maxX, maxY)
    }

    /**
     * Uses the smaller axis scale, which keeps the aspect ratio, inside 60 px padding, then
     * centers the leftover space; e.g. a 1000x800 view and a 200x100 box give scale 4.4, offX 60
     * and offY 180.
     */
    private fun computeTransform() {
        val (mn, mx) = bounds()
        // Flooring at 1 keeps a single point or collinear corners from dividing by zero.
        val wIn = (mx.x - mn.x).coerceAtLeast(1.0)
        val hIn = (mx.y - mn.y).coerceAtLeast(1.0)
        val pad = 60f
        val sx = (width - pad * 2) / wIn.toFloat()
        val sy = (height - pad * 2) / hIn.toFloat()
        scale = min(sx, sy)
        offX = (pad + ((width - pad * 2) - wIn * scale) / 2.0 - mn.x * scale).toFloat()
        offY = (pad + ((height - pad * 2) - hIn * scale) / 2.0 - mn.y * scale).toFloat()
    }

    private fun toView(p: Pt) = PointF((offX + p.x * scale).toFloat(), (offY + p.y * scale).toFloat())
    /**
     * Inverse of toView, so it matches what is on screen only after a draw at the current size.
     */
    private fun toRoom(vx: Float, vy: Float) = Pt(((vx - offX) / scale).toDouble(), ((vy - offY) / scale).toDouble())

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = room ?: return
        computeTransform()

        if (r.corners.size >= 3) {
            val path = Path()
            r.corners.forEachIndexed { i, p -> val v = toView(p); if (i == 0) path.moveTo(v.x, v.y) else path.lineTo(v.x, v.y) }
            path.close()
            canvas.drawPath(path, floorPaint)
            canvas.drawPath(path, wallPaint)
        } else {
            val (mn, mx) = bounds()
            canvas.drawRect(toView(mn).x, toView(mn).y, toView(mx).x, toView(mx).y, floorPaint)
            canvas.drawRect(toView(mn).x, toView(mn).y, toView(mx).x, toView(mx).y, wallPaint)
        }

        // Overall dimensions label
        if (r.corners.size >= 3) {
            val (mn, mx) = bounds()
            val label = "${formatInches(mx.x - mn.x)} x ${formatInches(mx.y - mn.y)}"
            // Anchored at the horizontal middle of the box's bottom edge and drawn 44 px below it.
            val cx = toView(Pt((mn.x + mx.x) / 2.0, mx.y))
            canvas.drawText(label, cx.x, cx.y + 44f, dimPaint)
        }

        for (item in r.items) {
            // Items are stored by center, with w along x and l along y, so half of each is
            // subtracted and added to get the corners.
            val vMin = toView(Pt(item.x - item.w / 2.0, item.y - item.l / 2.0))
            val vMax = toView(Pt(item.x + item.w / 2.0, item.y + item.l / 2.0))
            itemPaint.color = item.color
            canvas.drawRect(vMin.x, vMin.y, vMax.x, vMax.y, itemPaint)
            canvas.drawRect(vMin.x, vMin.y, vMax.x, vMax.y, itemEdge)
            val cx = (vMin.x + vMax.x) / 2f
            val cy = (vMin.y + vMax.y) / 2f
            canvas.drawText(item.label, cx, cy - 4f, labelPaint)
            canvas.drawText("${formatInches(item.w)} x ${formatInches(item.l)}", cx, cy + 34f, dimPaint)
            // Outset by 6 px so the highlight sits outside the item's edge stroke.
            if (item.id == selectedId) canvas.drawRect(vMin.x - 6f, vMin.y - 6f, vMax.x + 6f, vMax.y + 6f, selPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val r = room ?: return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val p = toRoom(event.x, event.y)
                // Searched in reverse drawing order so the item drawn on top wins where items
                // overlap.
                val hit = r.items.asReversed().firstOrNull {
                    p.x in (it.x - it.w / 2)..(it.x + it.w / 2) && p.y in (it.y - it.l / 2)..(it.y + it.l / 2)
                }
                selectedId = hit?.id
                dragging = hit != null
                onSelectionChanged?.invoke(hit)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    val item = selectedItem() ?: return true
                    val p = toRoom(event.x, event.y)
                    val (mn, mx) = bounds()
                    // Clamps the center against the corners' bounding box rather than the polygon,
                    // e.g. box x 0..200 and w 40 limit x to 20..180. An item wider or longer than
                    // the box sits against its min edge.
                    item.x = p.x.coerceAtMost(mx.x - item.w / 2).coerceAtLeast(mn.x + item.w / 2)
                    item.y = p.y.coerceAtMost(mx.y - item.l / 2).coerceAtLeast(mn.y + item.l / 2)
                    onItemMoved?.invoke()
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { dragging = false; return true }
        }
        return super.onTouchEvent(event)
    }
}
