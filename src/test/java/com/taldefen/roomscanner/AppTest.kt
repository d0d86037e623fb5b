/*
 * Robolectric tests that start the main activity, drive it through tab buttons, dialogs and touch
 * events, and check the views, toasts and the rooms RoomStore has saved. Most tests start from
 * startMain and read results back through RoomStore or the shown text. The crash tests seed or
 * watch process-wide state, a crash file and the default exception handler, around the activity's
 * start. The last two tests check the Room model alone, a store round trip and the geometry,
 * without the UI.
 */
package com.taldefen.roomscanner

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.taldefen.roomscanner.model.Pt
import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.RoomStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsOnScanAndSwitchesTabs() {
        val a = startMain()
        assertTrue(a.findViewById<Button>(R.id.tab_scan).isSelected)
        a.tap(R.id.tab_saved)
        assertTrue(a.findViewById<Button>(R.id.tab_saved).isSelected)
        assertEquals(a.getString(R.string.saved_empty), a.findViewById<TextView>(R.id.saved_empty).text.toString())
    }

    @Test
    fun designAddRefuseBadSizeAndSave() {
        val a = startMain()
        a.tap(R.id.tab_design)
        a.tap(R.id.btn_add_sofa)
        a.findViewById<EditText>(R.id.design_width_edit).setText("700")
        a.tap(R.id.btn_design_apply_size)
        // A width of 700 is refused with a toast, and the saved sofa still has width 84, so the
        // refused value never reaches the item.
        assertEquals(a.getString(R.string.design_bad_size), ShadowToast.getTextOfLatestToast())
        a.tap(R.id.btn_design_save)
        val saved = RoomStore.loadAll(a).single()
        assertEquals("Sofa 1", saved.items.single().label)
        assertEquals(84.0, saved.items.single().w, 0.0)
        a.tap(R.id.btn_design_new)
        a.tap(R.id.btn_design_load)
        // Picks item 0 of the load dialog; idling the main looper runs the queued work before the
        // status text is read.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        ShadowLooper.idleMainLooper()
        assertEquals(a.getString(R.string.design_loaded, "New design"), a.findViewById<TextView>(R.id.design_status).text.toString())
    }

    @Test
    fun designDragsAnItemWiderThanTheRoomWithoutACrash() {
        val a = startMain()
        // A room of only two corners, 120 inches along x, is the case under test.
        val line = Room(name = "Line", source = "ar", corners = mutableListOf(Pt(0.0, 0.0), Pt(120.0, 0.0)))
        RoomStore.save(a, line)
        a.openDesigner(line.id); ShadowLooper.idleMainLooper()
        a.tap(R.id.btn_add_sofa)
        val plan = a.findViewById<com.taldefen.roomscanner.design.PlanView>(R.id.design_plan)
        plan.layout(0, 0, 600, 600); plan.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(600, 600, android.graphics.Bitmap.Config.ARGB_8888)))
        fun touch(action: Int, x: Float) {
            // Plan inches are turned into view pixels with the view's private scale and offsets,
            // read by reflection after draw has set them.
            val s = ReflectionHelpers.getField<Float>(plan, "scale")
            val ox = ReflectionHelpers.getField<Float>(plan, "offX"); val oy = ReflectionHelpers.getField<Float>(plan, "offY")
            plan.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, ox + x * s, oy, 0))
        }
        touch(android.view.MotionEvent.ACTION_DOWN, 60f)
        touch(android.view.MotionEvent.ACTION_MOVE, 100f)
        // The drag from 60 to 100 inches must finish without a crash, with the sofa's x ending at
        // 78.
        assertEquals(78.0, plan.selectedItem()!!.x, 1e-6)
    }

    @Test
    fun savedListsAndOpensInDesign() {
        val a = startMain()
        RoomStore.save(a, Room(name = "Kitchen", source = "ar", corners = mutableListOf(Pt(0.0, 0.0), Pt(120.0, 0.0), Pt(120.0, 120.0), Pt(0.0, 120.0))))
        a.tap(R.id.tab_saved)
        // A 120 by 120 inch square is 14400 sq in, and 14400 / 144 = 100.0 sq ft.
        assertTrue(a.findViewById<TextView>(R.id.saved_summary).text.contains("100.0 sq ft"))
        a.tap(R.id.btn_saved_delete)
        assertTrue(RoomStore.loadAll(a).isEmpty())
        RoomStore.save(a, Room(name = "Kitchen", source = "ar"))
        a.tap(R.id.tab_saved)
        a.tap(R.id.btn_saved_design)
        assertEquals("Kitchen", a.findViewById<TextView>(R.id.design_room_name).text.toString())
    }

    @Test
    fun crashReportDialogShownAndDismissDeletes() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        // The crash file is written before startup so the report dialog shows at launch; its
        // negative button must delete the file.
        val f = java.io.File(ctx.filesDir, "crash-last.txt").apply { writeText("boom") }
        startMain()
        val d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.isShowing)
        d.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); ShadowLooper.idleMainLooper()
        assertTrue(!f.exists())
    }

    @Test
    fun recreatingTheActivityKeepsOneCrashHandler() {
        val c = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val h = Thread.getDefaultUncaughtExceptionHandler()
        c.recreate()
        // assertSame checks that recreation leaves the very same handler object installed.
        assertSame(h, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun roomJsonRoundTripThroughStore() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        val r = Room(name = "Bath", source = "photo", corners = mutableListOf(Pt(1.0, 2.0), Pt(3.0, 4.0), Pt(5.0, 0.0)))
        r.measurements.add(com.taldefen.roomscanner.model.Measurement("Line 1", 12.5))
        RoomStore.save(ctx, r)
        // The comparison relies on Room's equals, so every field must survive the store.
        assertEquals(r, RoomStore.load(ctx, r.id))
    }

    @Test
    fun roomPerimeterAndArea() {
        val r = Room(name = "r", source = "ar", corners = mutableListOf(Pt(0.0, 0.0), Pt(10.0, 0.0), Pt(10.0, 10.0), Pt(0.0, 10.0)))
        // The 10 by 10 square gives perimeter 4 × 10 = 40 and area 10 × 10 = 100 sq in.
        assertEquals(40.0, r.perimeterIn(), 1e-9)
        assertEquals(100.0, r.areaSqIn(), 1e-9)
    }
}
