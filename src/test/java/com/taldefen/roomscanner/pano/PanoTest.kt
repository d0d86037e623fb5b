/*
 * Checks the panorama screen: stepping through views, free dragging, switching between photos and
 * views, reloading the room list, the empty case, the frames built for a room, and the pixels
 * PanoView draws. Rooms are saved with RoomStore.save before openPanorama gets their id, and the
 * activity is created lazily on first use.
 */
package com.taldefen.roomscanner.pano

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.taldefen.roomscanner.MainActivity
import com.taldefen.roomscanner.R
import com.taldefen.roomscanner.startMain
import com.taldefen.roomscanner.tap
import com.taldefen.roomscanner.text
import com.taldefen.roomscanner.model.DesignItem
import com.taldefen.roomscanner.model.KnownObject
import com.taldefen.roomscanner.model.PhotoShot
import com.taldefen.roomscanner.model.Pt
import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.RoomStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PanoTest {
    private val a: MainActivity by lazy { startMain() }

    @Test
    fun walksFramesDragsFreelyAndShowsPhotos() {
        // A 200 by 100 in rectangle: 20000 sq in is 138.9 sq ft, and the 600 in perimeter is 50 ft
        // 0 in, as the status line expects.
        val den = Room(name = "Den", source = "design", corners = mutableListOf(Pt(0.0, 0.0), Pt(200.0, 0.0), Pt(200.0, 100.0), Pt(0.0, 100.0)))
        den.items.add(DesignItem(label = "Sofa 1", x = 100.0, y = 20.0, w = 84.0, l = 36.0, color = 0xFF3366CC.toInt()))
        RoomStore.save(a, den)
        // A real 40 by 30 PNG is written with ImageIO under filesDir, at the relative path the
        // shot stores.
        val photo = File(a.filesDir, "photos/shot-0.png").apply { parentFile!!.mkdirs() }
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        val shots = Room(name = "Shots", source = "photo")
        shots.shots.add(PhotoShot(index = 0, ipp = 0.1, anchorKind = "outlet", photoFile = "photos/shot-0.png"))
        shots.knownObjects.add(KnownObject(label = "Box", wIn = 10.0, hIn = 8.0, photoIndex = 0))
        RoomStore.save(a, shots)

        a.openPanorama(den.id); ShadowLooper.idleMainLooper()
        assertEquals("Den · 138.9 sq ft · 50 ft 0 in · 1 items", a.text(R.id.pano_status))
        // Four corners give five views, centre first. Prev from the first view wraps to the last,
        // and next wraps back.
        assertEquals("View 1 of 5: Centre", a.text(R.id.pano_frame_label))
        a.tap(R.id.btn_pano_prev)
        assertEquals("View 5 of 5: Corner 4", a.text(R.id.pano_frame_label))
        a.tap(R.id.btn_pano_next)
        assertEquals("View 1 of 5: Centre", a.text(R.id.pano_frame_label))
        val pano = a.findViewById<View>(R.id.pano_view)
        val t = SystemClock.uptimeMillis()
        // A 40 px drag leaves the numbered views for free look. The mode button stays hidden for a
        // room without shots.
        pano.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        pano.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90f, 50f, 0))
        assertEquals(a.getString(R.string.pano_free), a.text(R.id.pano_frame_label))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_pano_mode).visibility)

        // A room with shots opens on its first photo, showing the anchor kind in capitals and the
        // object count. The mode button switches to views, and with no corners there is only the
        // fallback centre view.
        a.openPanorama(shots.id); ShadowLooper.idleMainLooper()
        assertEquals("Photo 1 of 1: OUTLET · 1 objects", a.text(R.id.pano_frame_label))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pano_shot_view).visibility)
        a.tap(R.id.btn_pano_mode)
        assertEquals("View 1 of 1: Centre", a.text(R.id.pano_frame_label))
        assertEquals(View.VISIBLE, pano.let { a.findViewById<View>(R.id.pano_view) }.visibility)
    }

    @Test
    fun reloadAfterTheOrderChangesLoadsTheRoomTheSpinnerShows() {
        val older = Room(name = "Older", source = "ar"); val newer = Room(name = "Newer", source = "ar")
        RoomStore.save(a, older); RoomStore.save(a, newer)
        // Newer's file time moves 10 s ahead, and after opening, Older's moves 20 s ahead, so the
        // two rooms swap order before reload. The spinner entry is then found by name, so the
        // status reads Newer only if the list and the loaded room agree.
        File(a.filesDir, "rooms/${newer.id}.json").setLastModified(System.currentTimeMillis() + 10000)
        a.openPanorama(older.id); ShadowLooper.idleMainLooper()
        File(a.filesDir, "rooms/${older.id}.json").setLastModified(System.currentTimeMillis() + 20000)
        a.tap(R.id.btn_pano_reload)
        val spinner = a.findViewById<android.widget.Spinner>(R.id.pano_room_spinner)
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "Newer" }); ShadowLooper.idleMainLooper()
        assertEquals("Newer", a.text(R.id.pano_status).substringBefore(" ·"))
    }

    @Test
    fun noSavedRoomShowsTheHint() {
        // With nothing saved, null shows the hint, hides the panorama and leaves the status empty.
        a.openPanorama(null); ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pano_hint).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.pano_view).visibility)
        assertEquals("", a.text(R.id.pano_status))
    }

    @Test
    fun framesFallBackUnderThreeCornersAndTheCentreFacesTheLongestWall() {
        // Fewer than three corners give the one fixed centre frame.
        assertEquals(listOf(PanoFrame("Centre", 72.0, 60.0, 0.0)), framesFor(Room(name = "r", source = "ar", corners = mutableListOf(Pt(0.0, 0.0), Pt(9.0, 0.0)))))
        // The longest wall runs along y = 0; the eye sits beyond the centroid and looks back at it (-90°).
        val f = framesFor(Room(name = "r", source = "ar", corners = mutableListOf(Pt(0.0, 0.0), Pt(200.0, 0.0), Pt(200.0, 100.0), Pt(0.0, 100.0))))
        // The rectangle's centroid is (100, 50). The expected eye is at (100, 72.5), 22.5 in
        // further from the y = 0 wall it faces.
        assertEquals(PanoFrame("Centre", 100.0, 72.5, -90.0), f[0])
        assertEquals(listOf("Centre", "Corner 1", "Corner 2", "Corner 3", "Corner 4"), f.map { it.name })
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun drawsTheWallAheadAndTheItemInItsColour() {
        // NATIVE mode makes the Canvas draw real pixels. The frame faces the y = 0 wall with the
        // red bed at (100, 20) in between, so pixel (100, 55) is expected red and (10, 30)
        // wall-coloured. With no room nothing is drawn, and the erased pixel stays 0.
        val room = Room(name = "r", source = "design", corners = mutableListOf(Pt(0.0, 0.0), Pt(200.0, 0.0), Pt(200.0, 100.0), Pt(0.0, 100.0)))
        room.items.add(DesignItem(label = "Bed", x = 100.0, y = 20.0, w = 60.0, l = 80.0, color = android.graphics.Color.RED))
        val v = PanoView(a)
        v.layout(0, 0, 200, 100)
        val bmp = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
        v.setRoom(room)
        v.setFrame(PanoFrame("Centre", 100.0, 72.5, -90.0))
        v.draw(android.graphics.Canvas(bmp))
        assertEquals(android.graphics.Color.RED, bmp.getPixel(100, 55))
        assertEquals(android.graphics.Color.rgb(200, 190, 170), bmp.getPixel(10, 30))
        v.setRoom(null)
        bmp.eraseColor(0); v.draw(android.graphics.Canvas(bmp))
        assertEquals(0, bmp.getPixel(100, 55))
    }
}
