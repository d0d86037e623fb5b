/*
 * Drives the AR screen through the activity. start sets the camera permission and the AR feature
 * flag, then calls the GL renderer's callbacks by hand. tapScreen turns screen fractions into
 * touches. Floor points come from the Frame hit test: a camera 1.4 m up, pitched 20° down, with a
 * 60° vertical field.
 */
package com.taldefen.roomscanner.ar

import android.Manifest
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.taldefen.roomscanner.MainActivity
import com.taldefen.roomscanner.R
import com.taldefen.roomscanner.startMain
import com.taldefen.roomscanner.tap
import com.taldefen.roomscanner.text
import com.taldefen.roomscanner.model.RoomStore
import com.taldefen.roomscanner.model.formatInches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ArScanTest {
    private lateinit var a: MainActivity
    private lateinit var renderer: GLSurfaceView.Renderer
    private var w = 0
    private var h = 0

    /**
     * ArCoreApk.checkAvailability reads the feature flag, so false takes the unsupported path. The
     * renderer is read from GLSurfaceView's mRenderer field so the test can call its three
     * callbacks itself. w and h keep the display size it was given, so tapScreen's fractions land
     * on those pixels.
     */
    private fun start(feature: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature("android.hardware.camera.ar", feature)
        a = startMain()
        renderer = ReflectionHelpers.getField(a.findViewById<GLSurfaceView>(R.id.ar_gl_view), "mRenderer")
        val size = android.graphics.Point()
        @Suppress("DEPRECATION") a.windowManager.defaultDisplay.getSize(size)
        w = size.x; h = size.y
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, w, h)
        renderer.onDrawFrame(null); ShadowLooper.idleMainLooper()
    }

    /** A tap on the camera view at a fraction of the screen, then the frame that handles it. */
    private fun tapScreen(fx: Float, fy: Float) {
        val t = SystemClock.uptimeMillis()
        // Only ACTION_UP is sent. Idling afterwards runs the UI updates the handling frame posts.
        a.findViewById<GLSurfaceView>(R.id.ar_gl_view).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w * fx, h * fy, 0))
        renderer.onDrawFrame(null); ShadowLooper.idleMainLooper()
    }


    @Test
    fun roomModePlacesCornersOnTheFloorAndSaves() {
        start(true)
        assertEquals(a.getString(R.string.ar_ready), a.text(R.id.ar_status))
        // Four corners are placed and undo drops the fourth. The three saved measurements are
        // expected to sum to the perimeter, one per side.
        tapScreen(0.5f, 0.5f)
        tapScreen(0.9f, 0.9f)
        tapScreen(0.1f, 0.9f)
        tapScreen(0.1f, 0.6f)
        a.tap(R.id.btn_ar_undo)
        val room = run { a.tap(R.id.btn_ar_save); RoomStore.loadAll(a).single() }
        assertEquals("ar", room.source)
        assertEquals(3, room.corners.size)
        // The screen centre looks 20° down from 1.4 m: the floor 1.4 / tan 20° m ahead.
        assertEquals(0.0, room.corners[0].x, 1e-3)
        // ny = 0 gives the ray direction (0, -0.342, -0.940) and k = 1.4 / 0.342 ≈ 4.09. The hit
        // is at z ≈ -3.85 m, which at 39.3701 in per metre is the expected y of about -151.4 in.
        assertEquals(-1.4 / Math.tan(Math.toRadians(20.0)) * 39.3701, room.corners[0].y, 1e-2)
        assertEquals(3, room.measurements.size)
        assertEquals(room.perimeterIn(), room.measurements.sumOf { it.inches }, 1e-9)
        assertTrue(room.areaSqFt() > 0)
        assertEquals(
            listOf(a.getString(R.string.ar_readout_corners, 3), a.getString(R.string.ar_readout_perimeter, formatInches(room.perimeterIn())),
                a.getString(R.string.ar_readout_area, com.taldefen.roomscanner.model.formatSqFt(room.areaSqFt()))).joinToString("\n"),
            a.text(R.id.ar_readout))
        a.tap(R.id.btn_ar_clear)
        assertEquals(a.getString(R.string.ar_readout_empty), a.text(R.id.ar_readout))
    }

    @Test
    fun distanceModeMeasuresTwoPointsAndStartsOverOnTheThird() {
        start(true)
        a.tap(R.id.btn_ar_mode)
        assertEquals(a.getString(R.string.ar_mode_distance), a.text(R.id.btn_ar_mode))
        // One point gives the one-point readout and save is refused. The second point completes a
        // pair, and a third tap begins a new pair.
        tapScreen(0.2f, 0.8f)
        assertEquals(a.getString(R.string.ar_readout_one_point), a.text(R.id.ar_readout))
        a.tap(R.id.btn_ar_save)
        assertEquals(a.getString(R.string.ar_save_too_few), ShadowToast.getTextOfLatestToast())
        tapScreen(0.8f, 0.8f)
        tapScreen(0.5f, 0.5f)
        assertEquals(a.getString(R.string.ar_readout_one_point), a.text(R.id.ar_readout))
        // At 0.99 of the height, ny ≈ -0.566, dirY ≈ -0.874, k ≈ 1.60 and z ≈ -1.20 m. The
        // distance from the centre point (z ≈ -3.85 m) is about 2.65 m, near 104 in.
        tapScreen(0.5f, 0.99f)
        a.tap(R.id.btn_ar_save)
        val d = RoomStore.loadAll(a).single().measurements.single()
        assertEquals("Distance", d.label)
        assertEquals(a.getString(R.string.ar_readout_distance, formatInches(d.inches)), a.text(R.id.ar_readout))
        assertTrue(d.inches > 12)
    }

    @Test
    fun tapAboveTheHorizonHitsNoFloor() {
        start(true)
        // At 0.01 of the height, ny ≈ 0.566 and dirY ≈ +0.19, so the ray points up and hitTest
        // returns nothing. The floor's horizon is where ny = tan 20°, about 18.5% down the screen.
        tapScreen(0.5f, 0.01f)
        assertEquals(a.getString(R.string.ar_no_surface), ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.ar_readout_empty), a.text(R.id.ar_readout))
    }

    @Test
    fun unsupportedDeviceShowsTheUnavailableScreen() {
        start(false)
        assertEquals(a.getString(R.string.ar_unsupported), a.text(R.id.ar_status))
        assertEquals(a.getString(R.string.ar_unavailable_hint), a.text(R.id.ar_hint))
        assertEquals(View.GONE, a.findViewById<View>(R.id.ar_gl_view).visibility)
    }

    @Test
    fun deniedCameraPermissionIsShownInTheStatus() {
        // With no permission granted, the start requests CAMERA. The test answers DENIED through
        // the activity's callback and idles before reading the status.
        a = startMain()
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), req.requestedPermissions.toList())
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertEquals(a.getString(R.string.ar_no_camera), a.text(R.id.ar_status))
    }
}
