/*
 * Shows one saved photo shot upright, scaled to fit the view and centred. A gold box marks the
 * anchor, and green boxes with inch sizes mark the objects. loadShot decodes the image, copies the
 * shot's anchor box and scale, then computes the fit; onSizeChanged computes it again once the
 * view has a size. Every overlay rectangle is stored in bitmap pixels and mapped to the screen
 * through the shared scale and offsets. Mostly horizontal swipes are reported through onSwipe.
 */
package com.taldefen.roomscanner.pano

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.exifinterface.media.ExifInterface

import com.taldefen.roomscanner.model.KnownObject
import com.taldefen.roomscanner.model.PhotoShot
import com.taldefen.roomscanner.model.formatInches

import java.io.File
import kotlin.math.abs
import kotlin.math.min

class ShotView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * The view owns this bitmap and recycles it whenever it is replaced or cleared.
     */
    private var bitmap: Bitmap? = null
    /**
     * The anchor box is in bitmap pixels, not view pixels.
     */
    var anchorRect: RectF? = null
    var anchorLabel: String = "OUTLET"
    /**
     * Assigning this list does not redraw the view by itself.
     */
    var objects: List<KnownObject> = emptyList()
    var inchesPerPixel: Double = 0.0
    /**
     * Set by computeScale and read by onDraw and toView; they stay at 1 and 0 until both a bitmap
     * and a view size exist.
     */
    private var drawScale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var downX = 0f
    private var downY = 0f

    /**
     * Even when this is null, a qualifying swipe is still consumed.
     */
    var onSwipe: ((Int) -> Unit)? = null

    private val goldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 200, 40); style = Paint.Style.STROKE; strokeWidth = 6f
    }
    private val goldFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(40, 255, 200, 40); style = Paint.Style.FILL
    }
    private val greenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(80, 220, 120); style = Paint.Style.STROKE; strokeWidth = 5f
    }
    private val greenFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(36, 80, 220, 120); style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 34f
        setShadowLayer(6f, 0f, 2f, Color.BLACK)
    }

    /**
     * Returns false, leaving the current image and overlays untouched, if the name is empty, the
     * file is missing or decoding fails.
     */
    fun loadShot(shot: PhotoShot, filesDir: File): Boolean {
        val f = File(filesDir, shot.photoFile)
        if (shot.photoFile.isEmpty() || !f.exists()) return false
        val b = decodeUpright(f) ?: return false
        // The old bitmap is recycled only after the new one has decoded, so a failed load keeps
        // the previous image.
        bitmap?.recycle()
        bitmap = b
        // shot.anchorRect must hold at least four values in left, top, right, bottom order.
        anchorRect = RectF(shot.anchorRect[0], shot.anchorRect[1], shot.anchorRect[2], shot.anchorRect[3])
        inchesPerPixel = shot.ipp
        // If the view is not laid out yet, this does nothing and onSizeChanged does the work
        // later.
        computeScale()
        invalidate()
        return true
    }

    fun clear() {
        // anchorLabel and inchesPerPixel are left as they were.
        bitmap?.recycle(); bitmap = null; anchorRect = null; objects = emptyList(); invalidate()
    }

    // Decodes the photo and rotates it according to its EXIF orientation.
    private fun decodeUpright(f: File): Bitmap? {
        return try {
            // Decodes at full resolution, with no downsampling.
            val opts = BitmapFactory.Options().apply { inSampleSize = 1 }
            var b = BitmapFactory.decodeFile(f.absolutePath, opts) ?: return null
            val exif = ExifInterface(f.absolutePath)
            // Only the three rotation values are handled; any other orientation draws unrotated.
            val rot = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (rot != 0f) {
                val m = Matrix().apply { postRotate(rot) }
                val r = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
                // createBitmap can return the source itself, so the source is recycled only when a
                // new bitmap was made.
                if (r != b) b.recycle()
                b = r
            }
            b
        } catch (e: Exception) { null }
    }

    private fun computeScale() {
        val b = bitmap ?: return
        if (width == 0 || height == 0) return
        // The smaller ratio makes the whole image fit. For example, a 1080x1920 view and a
        // 4000x3000 photo give a scale of 0.27, a drawn size of 1080x810 and an offsetY of 555.
        drawScale = min(width.toFloat() / b.width, height.toFloat() / b.height)
        offsetX = (width - b.width * drawScale) / 2f
        offsetY = (height - b.height * drawScale) / 2f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh); computeScale()
    }

    /**
     * Applies the same scale and offsets used to draw the image, so overlays line up with it.
     */
    private fun toView(r: RectF) = RectF(
        offsetX + r.left * drawScale, offsetY + r.top * drawScale,
        offsetX + r.right * drawScale, offsetY + r.bottom * drawScale
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bitmap ?: return
        // A null source rectangle draws the whole bitmap into the fitted destination.
        canvas.drawBitmap(b, null, RectF(offsetX, offsetY,
            offsetX + b.width * drawScale, offsetY + b.height * drawScale), null)

        anchorRect?.let {
            val r = toView(it)
            canvas.drawRect(r, goldFill); canvas.drawRect(r, goldPaint)
            canvas.drawText(anchorLabel, r.left + 8, r.top - 12, labelPaint)
        }
        for (obj in objects) {
            // Objects store a centre and a size, so the box edges are rebuilt from the half-width
            // and half-height.
            val r = toView(RectF(obj.cxPx - obj.wPx / 2, obj.cyPx - obj.hPx / 2,
                obj.cxPx + obj.wPx / 2, obj.cyPx + obj.hPx / 2))
            canvas.drawRect(r, greenFill); canvas.drawRect(r, greenPaint)
            canvas.drawText("${obj.label} ${formatInches(obj.wIn)} x ${formatInches(obj.hIn)}",
                r.left + 8, r.top - 12, labelPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Returning true on down makes the view receive the matching up event.
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; return true }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX; val dy = event.y - downY
                // Mostly horizontal swipe: left gives +1, right gives -1.
                if (abs(dx) > 120 && abs(dy) < 250) {
                    onSwipe?.invoke(if (dx < 0) 1 else -1); return true
                }
            }
        }
        // Other actions, and an up that is not a swipe, get the default View handling.
        return super.onTouchEvent(event)
    }
}
