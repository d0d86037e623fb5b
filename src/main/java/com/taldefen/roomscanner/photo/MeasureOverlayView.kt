/*
 * Shows a bitmap fitted and centred inside the view, and lets the user mark it up in bitmap-pixel
 * coordinates. onDraw computes the scale and offsets that onTouchEvent later uses to map touches
 * back to bitmap pixels, so every stored point and rectangle stays valid when the view is resized.
 * The mode decides what a touch does: calibrate drags a rectangle or records two taps, measure
 * adds points that pair into lines, outline adds polygon vertices, chain-identify hands the tap
 * point to a callback, and lasso commits the bounding box of a freehand stroke. inchesPerPixel,
 * set by the caller, turns pixel lengths into the inch labels and the grid. Callers learn of edits
 * through onStateChanged and the other callbacks.
 */
package com.taldefen.roomscanner.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.taldefen.roomscanner.model.formatInches
import kotlin.math.hypot

/** Interactive image overlay: scale calibration (anchor rect resize or two taps), measure lines, outline polygon, lasso region select. */
class MeasureOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Modes are plain ints compared in onDraw and onTouchEvent; MODE_CHAIN_IDENTIFY draws nothing
     * of its own.
     */
    companion object {
        const val MODE_CALIBRATE = 0
        const val MODE_MEASURE = 1
        const val MODE_OUTLINE = 2
        const val MODE_CHAIN_IDENTIFY = 3
        const val MODE_LASSO = 4

        // Anchor rect display states.
        const val ANCHOR_AUTO = 0
        const val ANCHOR_CANDIDATE = 1   // drawn with a "?" label; a tap inside fires onCandidateTap
        const val ANCHOR_PLACED = 2
        const val ANCHOR_NONE = 3        // anchor rect hidden
    }

    private var bitmap: Bitmap? = null
    /**
     * A value of zero or below turns off the grid, every inch label and face-size anchor sizing.
     */
    var inchesPerPixel: Double = 0.0
        set(value) { field = value; invalidate() }
    /**
     * Grid spacing in inches; onDraw converts it to view pixels through inchesPerPixel and
     * drawScale.
     */
    var gridUnitIn: Double = 0.0
        set(value) { field = value; invalidate() }
    var calKnownIn: Double = 0.0      // inches the calibration distance represents (two-tap mode)
        set(value) { field = value; invalidate() }
    var calFaceWIn = 0.0      // face size in inches: with inchesPerPixel, the two-tap anchor rect is sized to
    var calFaceHIn = 0.0      // these dims, centred at the tap midpoint
    /**
     * The offsets and drawScale are rewritten on every onDraw, and touch mapping uses the last
     * drawn values; before the first draw they map with scale 1 and no offset.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    private var drawScale = 1f

    var mode: Int = MODE_CALIBRATE
        set(value) { field = value; invalidate() }

    /** Two-tap calibration mode (default off): calibration is placed by two taps instead of dragging
     *  a rectangle. When on, [calPoints] holds the two bitmap tap points. */
    var twoTapCalibrate: Boolean = false
        set(value) { field = value; invalidate() }

    /** The two calibration tap points (bitmap px), two-tap mode only. */
    val calPoints = mutableListOf<PointF>()

    /**
     * Drag edits replace this with a new RectF on each accepted move, so the setter redraws each
     * time.
     */
    var calRect = RectF(0f, 0f, 0f, 0f)   // bitmap-pixel calibration rectangle
        set(value) { field = value; invalidate() }

    var anchorLabel: String = "OUTLET"
        set(value) { field = value; invalidate() }

    /**
     * Only drawing and the candidate-tap check read this; corner and body dragging in calibrate
     * mode works even while the rect is hidden.
     */
    var anchorState: Int = ANCHOR_NONE
        set(value) { field = value; invalidate() }

    /**
     * Fires only on a short tap inside the rect in calibrate mode, with ANCHOR_CANDIDATE and
     * two-tap off.
     */
    var onCandidateTap: (() -> Unit)? = null

    /**
     * An odd count means the last point is a start still waiting for its end.
     */
    val measurePoints = mutableListOf<PointF>()   // bitmap-pixel coords, pairs form lines
    val outlinePoints = mutableListOf<PointF>()

    var onStateChanged: (() -> Unit)? = null

    /**
     * Receives a tap clamped to the bitmap bounds; nothing is stored in the view.
     */
    var onChainDotTap: ((PointF) -> Unit)? = null

    // Lasso region select.
    val lassoPoints = mutableListOf<PointF>()
    /**
     * Null until an ACTION_UP commits a box that is large enough, and cleared again on the next
     * ACTION_DOWN in lasso mode.
     */
    var lassoRect: RectF? = null        // bitmap px bounding box of the committed lasso
        set(value) { field = value; invalidate() }
    var onLassoDone: ((RectF) -> Unit)? = null
    fun clearLasso() { lassoPoints.clear(); lassoRect = null; invalidate() }

    private val lassoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255,200,40); style = Paint.Style.STROKE; strokeWidth = 6f }
    private val calPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255,200,40); style = Paint.Style.STROKE; strokeWidth = 6f }
    private val candidatePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255,160,40); style = Paint.Style.STROKE; strokeWidth = 6f }
    private val placedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(220,220,220); style = Paint.Style.STROKE; strokeWidth = 5f }
    private val calFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(40,255,200,40); style = Paint.Style.FILL }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255,200,40); style = Paint.Style.FILL }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60,220,120); style = Paint.Style.STROKE; strokeWidth = 5f }
    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60,220,120); style = Paint.Style.FILL }
    private val polyFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(45,60,220,120); style = Paint.Style.FILL }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 44f; setShadowLayer(6f,0f,0f,Color.BLACK) }
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 38f; setShadowLayer(6f,0f,0f,Color.BLACK) }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70,255,255,255); style = Paint.Style.STROKE; strokeWidth = 2f }

    /**
     * The index matches the handle lists: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private var dragHandle = -1   // 0..3 corners, 4 = whole rect
    /**
     * The previous view position, so each move applies only the delta since the last event.
     */
    private val lastTouch = PointF()

    /**
     * Drops every point, the lasso and the anchor state for the new image; twoTapCalibrate must
     * already be set, because it decides whether a default rect is made.
     */
    fun setBitmap(b: Bitmap?) { bitmap = b; measurePoints.clear(); outlinePoints.clear(); lassoPoints.clear(); lassoRect = null; calPoints.clear(); anchorState = ANCHOR_NONE
        // Default cal rect centred in the bitmap (bitmap px); empty in two-tap mode.
        calRect = if (b != null && !twoTapCalibrate)
            // The middle 30% of the width by 12% of the height, e.g. a 1000x800 bitmap gives
            // (350,352,650,448).
            RectF(b.width * 0.35f, b.height * 0.44f, b.width * 0.65f, b.height * 0.56f)
        else RectF(0f, 0f, 0f, 0f)
        requestLayout(); invalidate(); onStateChanged?.invoke() }
    /** Two-tap: the tap-to-tap distance in bitmap px (0 until two taps). */
    fun calTapDistancePx(): Float =
        if (calPoints.size < 2) 0f else hypot(calPoints[1].x - calPoints[0].x, calPoints[1].y - calPoints[0].y)
    /** Where the anchor should go: two-tap (face-size rect at the tap midpoint or padded tap bounds) or the drag rect. */
    fun effectiveAnchorRect(): RectF {
        // With fewer than two taps the method falls through to calRect, which setBitmap leaves
        // empty in two-tap mode.
        if (twoTapCalibrate && calPoints.size >= 2) {
            val mx = (calPoints[0].x + calPoints[1].x) / 2f
            val my = (calPoints[0].y + calPoints[1].y) / 2f
            if (inchesPerPixel > 0 && calFaceWIn > 0 && calFaceHIn > 0) {
                // Converts the face size to bitmap pixels, e.g. 3 in at 0.02 in/px gives a rect
                // 150 px wide.
                val wPx = (calFaceWIn / inchesPerPixel).toFloat(); val hPx = (calFaceHIn / inchesPerPixel).toFloat()
                return RectF(mx - wPx / 2f, my - hPx / 2f, mx + wPx / 2f, my + hPx / 2f)
            }
            // Without a scale or face size, the box around the two taps is padded 20 px on each
            // side, e.g. taps (100,200) and (300,210) give (80,180,320,230).
            return RectF(minOf(calPoints[0].x, calPoints[1].x), minOf(calPoints[0].y, calPoints[1].y),
                         maxOf(calPoints[0].x, calPoints[1].x), maxOf(calPoints[0].y, calPoints[1].y)).let { RectF(it.left - 20f, it.top - 20f, it.right + 20f, it.bottom + 20f) }
        }
        // Returns a copy, so a caller changing it leaves calRect alone.
        return RectF(calRect)
    }

    // ---- coordinate mapping ----
    private fun toView(p: PointF) = PointF(offsetX + p.x * drawScale, offsetY + p.y * drawScale)
    /**
     * The inverse of toView; it uses whatever drawScale and offsets the last draw left.
     */
    private fun toBitmap(vx: Float, vy: Float) = PointF((vx - offsetX) / drawScale, (vy - offsetY) / drawScale)
    private fun calRectView(): RectF = RectF(
        offsetX + calRect.left * drawScale, offsetY + calRect.top * drawScale,
        offsetX + calRect.right * drawScale, offsetY + calRect.bottom * drawScale)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bitmap ?: return
        // fit-center the bitmap
        drawScale = minOf(width / b.width.toFloat(), height / b.height.toFloat())
        offsetX = (width - b.width * drawScale) / 2f
        offsetY = (height - b.height * drawScale) / 2f
        // bitmapPaint is declared further down but is set up during construction, before any draw.
        canvas.drawBitmap(b, null, RectF(offsetX, offsetY, offsetX + b.width * drawScale, offsetY + b.height * drawScale), bitmapPaint)

        // alignment grid (held in inches, scaled by the photo's calibration)
        if (inchesPerPixel > 0 && gridUnitIn > 0) {
            // One grid unit in view pixels, e.g. 12 in at 0.05 in/px is 240 bitmap px, or 64.8
            // view px at scale 0.27.
            val step = ((gridUnitIn / inchesPerPixel) * drawScale).toFloat()
            if (step > 24f) {
                val l = offsetX; val r = offsetX + b.width * drawScale
                val t = offsetY; val bo = offsetY + b.height * drawScale
                // Lines start at the image's left and top edges and stop at or before the far
                // edges.
                var x = l; while (x <= r) { canvas.drawLine(x, t, x, bo, gridPaint); x += step }
                var y = t; while (y <= bo) { canvas.drawLine(l, y, r, y, gridPaint); y += step }
            }
        }

        // outline polygon
        if (mode == MODE_OUTLINE && outlinePoints.size >= 2) {
            val path = Path()
            outlinePoints.forEachIndexed { i, p -> val v = toView(p); if (i == 0) path.moveTo(v.x, v.y) else path.lineTo(v.x, v.y) }
            // Two points draw just an open segment; three or more close into a filled polygon.
            if (outlinePoints.size >= 3) path.close()
            canvas.drawPath(path, polyFill); canvas.drawPath(path, linePaint)
        }
        // Vertex dots are drawn even when there is only one point.
        if (mode == MODE_OUTLINE) outlinePoints.forEach { val v = toView(it); canvas.drawCircle(v.x, v.y, 14f, pointPaint) }

        // active measure line
        val pair = activeMeasurePair()
        if (pair != null && mode == MODE_MEASURE) {
            val (a, b2) = pair
            val va = toView(a); val vb = toView(b2)
            canvas.drawLine(va.x, va.y, vb.x, vb.y, linePaint)
            canvas.drawCircle(va.x, va.y, 12f, pointPaint); canvas.drawCircle(vb.x, vb.y, 12f, pointPaint)
            if (inchesPerPixel > 0) {
                // Length is taken in bitmap pixels, so it does not depend on the zoom.
                val px = hypot((b2.x - a.x).toDouble(), (b2.y - a.y).toDouble())
                val txt = formatInches(inchesPerPixel * px)
                canvas.drawText(txt, (va.x + vb.x) / 2f + 10f, (va.y + vb.y) / 2f - 10f, labelPaint)
            }
        }
        // An unpaired start point is drawn on its own.
        if (mode == MODE_MEASURE && measurePoints.size % 2 == 1) {
            val v = toView(measurePoints.last()); canvas.drawCircle(v.x, v.y, 12f, pointPaint)
        }

        // lasso region select
        if (mode == MODE_LASSO) {
            if (lassoPoints.size >= 2) {
                // The stroke stays an open path; only its bounding box is committed.
                val lp = Path(); lassoPoints.forEachIndexed { i, p -> val v = toView(p); if (i == 0) lp.moveTo(v.x, v.y) else lp.lineTo(v.x, v.y) }
                canvas.drawPath(lp, lassoPaint)
            }
            lassoRect?.let { lr ->
                val vr = RectF(offsetX + lr.left * drawScale, offsetY + lr.top * drawScale,
                               offsetX + lr.right * drawScale, offsetY + lr.bottom * drawScale)
                canvas.drawRect(vr, calFill); canvas.drawRect(vr, lassoPaint)
                if (inchesPerPixel > 0) {
                    // Uses the box size in bitmap pixels times inchesPerPixel.
                    val wIn = lr.width() * inchesPerPixel; val hIn = lr.height() * inchesPerPixel
                    canvas.drawText("${formatInches(wIn)} x ${formatInches(hIn)}", vr.left + 8f, vr.top - 12f, labelPaint)
                }
            }
        }

        // two-tap calibration: tap line + tap points + distance label
        if (twoTapCalibrate) {
            // Labels the known distance the caller set, not the measured tap distance; one tap
            // shows only its dot, and other counts draw nothing.
            if (calPoints.size == 2) {
                val a = toView(calPoints[0]); val b2 = toView(calPoints[1])
                canvas.drawLine(a.x, a.y, b2.x, b2.y, linePaint)
                canvas.drawCircle(a.x, a.y, 14f, pointPaint); canvas.drawCircle(b2.x, b2.y, 14f, pointPaint)
                if (calKnownIn > 0) canvas.drawText(formatInches(calKnownIn), (a.x + b2.x) / 2f + 10f, (a.y + b2.y) / 2f - 10f, labelPaint)
            } else if (calPoints.size == 1) {
                val a = toView(calPoints[0]); canvas.drawCircle(a.x, a.y, 14f, pointPaint)
            }
        }

        // cal anchor rect: stroke and label depend on anchorState; hidden for ANCHOR_NONE.
        if (anchorState != ANCHOR_NONE && !calRect.isEmpty) {
            val vr = calRectView()
            val stroke = when (anchorState) {
                ANCHOR_AUTO -> calPaint
                ANCHOR_CANDIDATE -> candidatePaint
                else -> placedPaint
            }
            canvas.drawRect(vr, calFill); canvas.drawRect(vr, stroke)
            // Handle order matches the dragHandle indices that onTouchEvent uses.
            val handles = listOf(
                PointF(vr.left, vr.top), PointF(vr.right, vr.top), PointF(vr.left, vr.bottom), PointF(vr.right, vr.bottom))
            handles.forEach { canvas.drawCircle(it.x, it.y, 18f, handlePaint) }
            val tag = if (anchorState == ANCHOR_CANDIDATE) "$anchorLabel ?" else anchorLabel
            canvas.drawText(tag, vr.left + 8f, vr.top - 12f, dimPaint)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false without a bitmap means this view gets no further events for the gesture.
        val b = bitmap ?: return false
        val vx = ev.x; val vy = ev.y
        // ev.action is compared as a whole, so secondary-pointer actions match no branch and go to
        // super.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouch.set(vx, vy)
                // Kept for the tap check on ACTION_UP.
                downAt.set(vx, vy); downTime = System.currentTimeMillis()
                if (mode == MODE_LASSO) {
                    val bp = toBitmap(vx, vy)
                    bp.x = bp.x.coerceIn(0f, b.width.toFloat()); bp.y = bp.y.coerceIn(0f, b.height.toFloat())
                    // Each new press starts a fresh lasso and drops the old box.
                    lassoPoints.clear(); lassoRect = null; lassoPoints.add(bp); invalidate()
                    return true
                }
                if (mode == MODE_CHAIN_IDENTIFY) {
                    val bp = toBitmap(vx, vy)
                    bp.x = bp.x.coerceIn(0f, b.width.toFloat()); bp.y = bp.y.coerceIn(0f, b.height.toFloat())
                    onChainDotTap?.invoke(bp)
                    return true
                }
                if (mode == MODE_CALIBRATE) {
                    if (twoTapCalibrate) {
                        val bp = toBitmap(vx, vy)
                        bp.x = bp.x.coerceIn(0f, b.width.toFloat()); bp.y = bp.y.coerceIn(0f, b.height.toFloat())
                        // A third tap clears the pair and becomes the first point of a new one.
                        if (calPoints.size >= 2) calPoints.clear()
                        calPoints.add(bp); invalidate(); onStateChanged?.invoke(); return true
                    }
                    val vr = calRectView()
                    val handles = listOf(PointF(vr.left, vr.top), PointF(vr.right, vr.top), PointF(vr.left, vr.bottom), PointF(vr.right, vr.bottom))
                    // first corner within reach wins
                    dragHandle = handles.indexOfFirst { p -> hypot(vx - p.x, vy - p.y) < 70 }
                    // Pressing inside the rect but away from the corners moves the whole rect.
                    if (dragHandle == -1 && vr.contains(vx, vy)) dragHandle = 4
                    // Returning false for a press outside lets the view get no moves for that
                    // gesture.
                    return dragHandle != -1
                } else {
                    val bp = toBitmap(vx, vy)
                    bp.x = bp.x.coerceIn(0f, b.width.toFloat()); bp.y = bp.y.coerceIn(0f, b.height.toFloat())
                    // Only measure and outline store the point; any other mode value still redraws
                    // and returns true.
                    when (mode) { MODE_MEASURE -> measurePoints.add(bp); MODE_OUTLINE -> outlinePoints.add(bp) }
                    invalidate(); onStateChanged?.invoke(); return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == MODE_LASSO) {
                    val bp = toBitmap(vx, vy)
                    bp.x = bp.x.coerceIn(0f, b.width.toFloat()); bp.y = bp.y.coerceIn(0f, b.height.toFloat())
                    // Points closer than 8 bitmap px to the last kept one are skipped, which thins
                    // the stroke.
                    val last = lassoPoints.lastOrNull(); if (last == null || hypot(bp.x - last.x, bp.y - last.y) >= 8) { lassoPoints.add(bp); invalidate() }
                    return true
                }
                if (mode == MODE_CALIBRATE && dragHandle != -1) {
                    // The view-pixel delta is divided by drawScale to move the rect in bitmap
                    // pixels; lastTouch advances even when the move is rejected below.
                    val dx = (vx - lastTouch.x) / drawScale; val dy = (vy - lastTouch.y) / drawScale
                    lastTouch.set(vx, vy)
                    val r = RectF(calRect)
                    when (dragHandle) {
                        // A corner moves its two adjacent edges; dragging one edge past the other
                        // gives a negative size, which the check rejects.
                        0 -> { r.left += dx; r.top += dy }
                        1 -> { r.right += dx; r.top += dy }
                        2 -> { r.left += dx; r.bottom += dy }
                        3 -> { r.right += dx; r.bottom += dy }
                        4 -> r.offset(dx, dy)
                    }
                    // Checked again after clamping because clamping can shrink the rect, e.g.
                    // moving (0,0,30,40) left by 15 clamps to (0,0,15,40), 15 px wide, so that
                    // move is refused.
                    if (r.width() >= 20 && r.height() >= 10) {
                        r.left = r.left.coerceAtLeast(0f); r.top = r.top.coerceAtLeast(0f)
                        r.right = r.right.coerceAtMost(b.width.toFloat()); r.bottom = r.bottom.coerceAtMost(b.height.toFloat())
                        if (r.width() >= 20 && r.height() >= 10) { calRect = r; invalidate(); onStateChanged?.invoke() }
                    }
                    return true
                }
                // Moves in the other modes are not consumed.
                return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only ACTION_UP commits a lasso; ACTION_CANCEL falls to the general branch below
                // and leaves the stroke drawn without a box.
                if (mode == MODE_LASSO && ev.action == MotionEvent.ACTION_UP) {
                    if (lassoPoints.size >= 2) {
                        // A single pass builds the bounding box of the stroke.
                        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
                        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
                        lassoPoints.forEach { p ->
                            if (p.x < minX) minX = p.x; if (p.y < minY) minY = p.y
                            if (p.x > maxX) maxX = p.x; if (p.y > maxY) maxY = p.y
                        }
                        val box = RectF(minX, minY, maxX, maxY)
                        // Too small a box is discarded; only a meaningful drag commits.
                        if (box.width() < 20f || box.height() < 10f) { lassoPoints.clear(); invalidate() }
                        else { lassoRect = box; invalidate(); onLassoDone?.invoke(box) }
                    }
                    onStateChanged?.invoke()
                    return true
                }
                // A tap is an ACTION_UP within 24 view px of the press and under 600 ms after it.
                val isTap = ev.action == MotionEvent.ACTION_UP &&
                    hypot(vx - downAt.x, vy - downAt.y) < 24f &&
                    (System.currentTimeMillis() - downTime) < 600
                if (isTap && mode == MODE_CALIBRATE && anchorState == ANCHOR_CANDIDATE && !twoTapCalibrate) {
                    if (calRectView().contains(vx, vy)) onCandidateTap?.invoke()
                }
                // The drag ends on every up or cancel, whatever the mode.
                dragHandle = -1; return true
            }
        }
        // Actions not handled above go to the base View.
        return super.onTouchEvent(ev)
    }

    /**
     * Set on every ACTION_DOWN before any mode branch runs.
     */
    private var downAt = PointF(); private var downTime = 0L

    /**
     * Leaves calRect and anchorState as they are.
     */
    fun clearAll() { measurePoints.clear(); outlinePoints.clear(); lassoPoints.clear(); lassoRect = null; calPoints.clear(); invalidate(); onStateChanged?.invoke() }
    /**
     * Accepts any number of points and does not call onStateChanged; with more than two, the next
     * tap clears them.
     */
    fun setCalPoints(points: List<PointF>) { calPoints.clear(); calPoints.addAll(points); invalidate() }
    fun undoLast() {
        // Removing the last measure point can break the last pair, so the pair before it becomes
        // the one drawn.
        when (mode) { MODE_MEASURE -> if (measurePoints.isNotEmpty()) measurePoints.removeAt(measurePoints.lastIndex)
                      MODE_OUTLINE -> if (outlinePoints.isNotEmpty()) outlinePoints.removeAt(outlinePoints.lastIndex)
                      // In lasso and chain-identify modes nothing is removed, but listeners are
                      // still notified.
                      MODE_CALIBRATE -> if (twoTapCalibrate && calPoints.isNotEmpty()) calPoints.removeAt(calPoints.lastIndex) }
        invalidate(); onStateChanged?.invoke()
    }

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The width of the dragged rect only; two-tap taps are not included.
     */
    fun calWidthPx(): Float = calRect.width()
    fun activeMeasurePair(): Pair<PointF, PointF>? =
        if (measurePoints.size >= 2) measurePoints[(measurePoints.size / 2) * 2 - 2] to measurePoints[(measurePoints.size / 2) * 2 - 1] else null
}
