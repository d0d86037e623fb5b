/*
 * Exercises photo measuring through the activity. pick returns a drawn bitmap as the gallery
 * result, waitFor polls while results arrive, and touch maps bitmap pixels to overlay coordinates
 * with the overlay's own scale and offset. Tests calibrate on a detected anchor, then measure
 * lines, outlines and lassoed objects. They also save and restore, carry the scale into later
 * photos through a stored object, and check refusals, the roll dialog, patch matching and the
 * camera app path.
 */
package com.taldefen.roomscanner.photo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import com.taldefen.roomscanner.MainActivity
import com.taldefen.roomscanner.R
import com.taldefen.roomscanner.startMain
import com.taldefen.roomscanner.tap
import com.taldefen.roomscanner.text
import com.taldefen.roomscanner.model.RoomStore
import com.taldefen.roomscanner.model.formatInches
import com.taldefen.roomscanner.model.formatSqFt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoMeasureTest {
    /**
     * Created on first use, so each test starts its own activity. overlay is looked up again on
     * each read.
     */
    private val a: MainActivity by lazy { startMain() }
    private val overlay get() = a.findViewById<MeasureOverlayView>(R.id.photo_overlay)


    /** An 800x600 wall with an outlet plate (two slots 40 px apart) and, dx to the right, a box outline. */
    private fun scene(dx: Float = 0f): Bitmap {
        // In bitmap pixels: a white plate spans x 100..160, y 200..300, with black slots centred
        // at (130, 230) and (130, 270). A 200 by 120 box outline spans x 400..600, y 150..270,
        // with a radius-20 circle at its centre (500, 210); dx shifts the box and circle.
        val b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(Color.rgb(170, 170, 170))
        val p = Paint()
        p.color = Color.WHITE; c.drawRect(100f, 200f, 160f, 300f, p)
        p.color = Color.BLACK; c.drawRect(115f, 225f, 145f, 235f, p); c.drawRect(115f, 265f, 145f, 275f, p)
        p.color = Color.rgb(40, 40, 40); p.style = Paint.Style.STROKE; p.strokeWidth = 2f
        c.drawRect(400f + dx, 150f, 600f + dx, 270f, p)
        p.style = Paint.Style.FILL; c.drawCircle(500f + dx, 210f, 20f, p)
        return b
    }

    /** Picks the image as the user would, through the gallery's result. */
    private fun pick(b: Bitmap) {
        // The uptime in the name gives each pick its own file. The intent the pick button started
        // is answered with RESULT_OK and the file's Uri.
        val f = File(a.cacheDir, "scene-${SystemClock.uptimeMillis()}.png")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.tap(R.id.btn_photo_pick)
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        ShadowLooper.idleMainLooper()
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls for up to 20 s of wall time, sleeping 20 ms and running posted main-looper work
        // between checks. The last assert fails the test on timeout.
        val end = System.currentTimeMillis() + 20000
        while (!what() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertTrue(what())
    }

    /** A touch on the overlay at bitmap pixel (x, y). */
    private fun touch(action: Int, x: Float, y: Float) {
        // view = offset + pixel × scale. With scale 0.5 and offset (0, 50), pixel (130, 230)
        // becomes (65, 165).
        val s = ReflectionHelpers.getField<Float>(overlay, "drawScale")
        val ox = ReflectionHelpers.getField<Float>(overlay, "offsetX"); val oy = ReflectionHelpers.getField<Float>(overlay, "offsetY")
        val t = SystemClock.uptimeMillis()
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, ox + x * s, oy + y * s, 0))
        ShadowLooper.idleMainLooper()
    }
    private fun tapAt(x: Float, y: Float) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }

    /** Waits for the outlet candidate, takes it and taps its two holes. */
    private fun calibrateOnTheOutlet() {
        waitFor { a.text(R.id.photo_readout) == a.getString(R.string.photo_anchor_candidate, "Outlet — two holes") }
        // The candidate must cover the plate's centre (130, 250). Tapping it accepts it, then the
        // two slot centres 40 px apart are tapped, with a prompt for one more after the first.
        val cand = overlay.calRect
        assertTrue(cand.contains(130f, 250f))
        tapAt(cand.centerX(), cand.centerY())
        tapAt(130f, 230f)
        assertEquals(a.getString(R.string.photo_tap_one_more), a.text(R.id.photo_readout))
        tapAt(130f, 270f)
    }

    /** Draws a lasso round the box and stores the largest object found in it. */
    private fun lassoTheBox() {
        // The drag encloses the box (400..600 by 150..270) with 20 px to spare on each side. The
        // test waits for the dialog and chooses its second item.
        a.tap(R.id.btn_photo_lasso)
        touch(MotionEvent.ACTION_DOWN, 380f, 130f)
        listOf(620f to 130f, 620f to 290f, 380f to 290f).forEach { (x, y) -> touch(MotionEvent.ACTION_MOVE, x, y) }
        touch(MotionEvent.ACTION_UP, 380f, 290f)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); ShadowLooper.idleMainLooper()
    }

    @Test
    fun measuresFromAPickedPhotoStoresAnObjectSavesAndRestores() {
        a.tap(R.id.tab_photo)
        pick(scene())
        calibrateOnTheOutlet()
        // The expected scale is 1.531 in over the 40 px between the holes, about 0.03828 in per
        // pixel.
        val ipp = 1.531 / 40
        assertEquals(ipp, overlay.inchesPerPixel, 1e-6)

        a.tap(R.id.btn_photo_measure)
        // The 400 px line is about 15.31 in, so the 400 px square outline is 15.31² / 144 ≈ 1.63
        // sq ft.
        tapAt(200f, 500f); tapAt(600f, 500f)
        assertEquals(a.getString(R.string.photo_measure_line, formatInches(400 * ipp)), a.text(R.id.photo_readout))
        a.tap(R.id.btn_photo_outline)
        listOf(100f to 100f, 500f to 100f, 500f to 500f, 100f to 500f).forEach { (x, y) -> tapAt(x, y) }
        assertTrue(a.text(R.id.photo_readout).endsWith(a.getString(R.string.photo_outline_area, formatSqFt(400 * ipp * 400 * ipp / 144))))

        lassoTheBox()
        assertEquals(a.getString(R.string.photo_objects_stored, 1), a.text(R.id.photo_readout))

        a.tap(R.id.btn_photo_save)
        // The save dialog's first item is chosen. The room is expected to hold the line, four
        // outline corners, the box at about 200 px × scale wide (within 5 px), and a photo copy
        // under filesDir. Reopening the tab should bring back the same scale.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); ShadowLooper.idleMainLooper()
        val room = RoomStore.loadAll(a).single()
        assertEquals("photo", room.source)
        assertEquals(400 * ipp, room.measurements.single().inches, 1e-6)
        assertEquals(4, room.corners.size)
        assertEquals(200 * ipp, room.knownObjects.single().wIn, 5 * ipp)
        assertTrue(File(a.filesDir, room.shots.single().photoFile).exists())
        a.tap(R.id.tab_saved)
        assertTrue(a.text(R.id.saved_summary).contains(room.name))
        a.tap(R.id.tab_photo)
        assertEquals(a.getString(R.string.photo_restored), a.text(R.id.photo_readout))
        assertEquals(ipp, overlay.inchesPerPixel, 1e-6)
    }

    @Test
    fun withoutAScaleMeasuringAndLassoAreRefused() {
        a.tap(R.id.tab_photo)
        // Each refusal shows a toast: measuring with no photo, and, with the anchor offered but
        // not accepted, measuring, lassoing (the mode stays calibrate) and saving with no points.
        a.tap(R.id.btn_photo_measure)
        assertEquals(a.getString(R.string.photo_no_photo), ShadowToast.getTextOfLatestToast())
        pick(scene())
        waitFor { overlay.anchorState == MeasureOverlayView.ANCHOR_CANDIDATE }
        a.tap(R.id.btn_photo_measure)
        assertEquals(a.getString(R.string.photo_no_cal), ShadowToast.getTextOfLatestToast())
        a.tap(R.id.btn_photo_lasso)
        assertEquals(a.getString(R.string.photo_lasso_need_cal), ShadowToast.getTextOfLatestToast())
        assertEquals(MeasureOverlayView.MODE_CALIBRATE, overlay.mode)
        a.tap(R.id.btn_photo_save)
        assertEquals(a.getString(R.string.photo_save_need_points), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rollWidthDialogRefusesABadEntryThenSavesTheWidth() {
        a.tap(R.id.tab_photo)
        // BATHROOM is chosen before the pick. The white circle of radius 60, 120 px across, is
        // then expected to be offered as the roll.
        val types = a.findViewById<android.widget.Spinner>(R.id.room_type_spinner)
        types.setSelection(com.taldefen.roomscanner.model.RoomType.values().indexOf(com.taldefen.roomscanner.model.RoomType.BATHROOM))
        ShadowLooper.idleMainLooper()
        val roll = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        Canvas(roll).apply { drawColor(Color.rgb(170, 170, 170)); drawCircle(400f, 300f, 60f, Paint().apply { color = Color.WHITE }) }
        pick(roll)
        waitFor { a.text(R.id.photo_readout) == a.getString(R.string.photo_anchor_candidate, "Toilet-paper roll — width") }
        // Taps the candidate, types into the dialog's EditText and presses the positive button.
        // "abc" is refused and the scale stays 0. 4.2 gives 4.2 in over the candidate's pixel
        // width, 0.035 for 120 px, and places the anchor.
        fun answer(width: String) {
            tapAt(overlay.calRect.centerX(), overlay.calRect.centerY())
            val d = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(d).view as android.widget.EditText).setText(width)
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        }
        answer("abc")
        assertEquals(a.getString(R.string.roll_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals(0.0, overlay.inchesPerPixel, 0.0)
        answer("4.2")
        assertEquals(a.getString(R.string.roll_saved, formatInches(4.2)), ShadowToast.getTextOfLatestToast())
        assertEquals(4.2 / overlay.calRect.width(), overlay.inchesPerPixel, 1e-6)
        assertEquals(MeasureOverlayView.ANCHOR_PLACED, overlay.anchorState)
    }

    @Test
    fun chainWalkFindsTheStoredObjectInTheNextPhoto() {
        a.tap(R.id.tab_photo)
        pick(scene())
        calibrateOnTheOutlet()
        lassoTheBox()
        // The second scene moves the box 80 px right, so the match should centre near 500 + 80 =
        // 580, with the scale within 5%. The walk status counts photos (2, then 3) and stored
        // objects (1). The plain grey third photo has nothing to match, so the readout asks for a
        // tap.
        val stored = overlay.inchesPerPixel
        pick(scene(dx = 80f))
        waitFor { a.text(R.id.photo_readout) == a.getString(R.string.photo_chained, "Object 1 (1)") }
        assertEquals(a.getString(R.string.photo_walk_status, 2, 1), a.text(R.id.photo_walk_status))
        assertEquals(stored, overlay.inchesPerPixel, stored * 0.05)
        assertEquals(580f, overlay.calRect.centerX(), 8f)
        pick(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(170, 170, 170)) })
        waitFor { a.text(R.id.photo_readout) == a.getString(R.string.photo_chain_tap, "Object 1 (1)") }
        assertEquals(a.getString(R.string.photo_walk_status, 3, 1), a.text(R.id.photo_walk_status))
    }

    @Test
    fun aFaintPatternLowInABrightPhotoMatchesItselfWithAScoreOfOne() {
        // Five bars of grey 248 on a 250 field, 4 px wide at an 8 px pitch, lie within x 260..296,
        // y 200..230. The patch rect 256..300 by 196..234 holds all of them. Searching near its
        // own centre (278, 215) should find it at left 256 with score 1, despite a contrast of
        // only two levels.
        val b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        val c = Canvas(b); c.drawColor(Color.rgb(250, 250, 250))
        val p = Paint().apply { color = Color.rgb(248, 248, 248) }
        for (i in 0 until 5) c.drawRect(260f + i * 8, 200f, 264f + i * 8, 230f, p)
        val patch = ScaleChain.makePatch(b, android.graphics.RectF(256f, 196f, 300f, 234f))
        val m = ScaleChain.matchPatchNear(b, patch, 320, patch.width.toFloat(), android.graphics.PointF(278f, 215f))!!
        assertEquals(1f, m.score, 0.01f)
        assertEquals(256f, m.rect.left, 1f)
    }

    @Test
    fun takesAPhotoWithTheCameraApp() {
        // The capture intent carries an output Uri. The test writes a JPEG of the scene there and
        // returns RESULT_OK with no data, so only that Uri holds the image.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        a.tap(R.id.tab_photo)
        a.tap(R.id.btn_photo_take)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val out = started.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        a.contentResolver.openOutputStream(out)!!.use { scene().compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor { overlay.anchorState == MeasureOverlayView.ANCHOR_CANDIDATE }
    }
}
