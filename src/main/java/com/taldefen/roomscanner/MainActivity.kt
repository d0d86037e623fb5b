/*
 * Single-activity shell that shows one tab fragment at a time in fragment_container and keeps a
 * crash report between runs. onCreate installs the crash handler, wires the five tab buttons,
 * shows Scan only on a fresh start, then checks for a report left by the previous run.
 * openDesigner and openPanorama store a room id in a public field and only then switch tabs, so
 * the id is in place before the new fragment is created. The ids stay set until overwritten.
 */
package com.taldefen.roomscanner

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.taldefen.roomscanner.ar.ArScanFragment
import com.taldefen.roomscanner.design.DesignFragment
import com.taldefen.roomscanner.pano.PanoFragment
import com.taldefen.roomscanner.photo.PhotoMeasureFragment
import com.taldefen.roomscanner.saved.SavedFragment
import java.io.File

/**
 * Hosts the five tabs:
 *  • Scan   – ArScanFragment
 *  • Photo  – PhotoMeasureFragment
 *  • Design – DesignFragment
 *  • 360°   – PanoFragment
 *  • Saved  – SavedFragment
 *
 * [openDesigner] / [openPanorama] switch to those tabs and hand over a room id.
 */
class MainActivity : AppCompatActivity() {

    private var currentTab = TAB_SCAN

    /** Set by [openDesigner] before switching to the Design tab. */
    var designRoomId: String? = null

    /** Set by [openPanorama] before switching to the 360° tab. */
    var panoRoomId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Catch the next crash and save the stack trace to a file we can read later.
        installCrashCatcher()

        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.tab_scan).setOnClickListener   { showTab(TAB_SCAN)   }
        findViewById<Button>(R.id.tab_photo).setOnClickListener  { showTab(TAB_PHOTO)  }
        findViewById<Button>(R.id.tab_design).setOnClickListener { showTab(TAB_DESIGN) }
        findViewById<Button>(R.id.tab_pano).setOnClickListener   { showTab(TAB_PANO)   }
        findViewById<Button>(R.id.tab_saved).setOnClickListener  { showTab(TAB_SAVED)  }

        // On a rebuild the FragmentManager restores the fragment on its own; only the tab
        // highlight is restored here.
        if (savedInstanceState == null) {
            showTab(TAB_SCAN)
        } else {
            currentTab = savedInstanceState.getInt(KEY_TAB, TAB_SCAN)
            highlightTab(currentTab)
        }

        // If the previous run crashed, show the saved report.
        showCrashReportIfAny()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, currentTab)
    }

    /**
     * Writes the full stack trace of any crash to filesDir/crash-last.txt. Installed once per
     * process, through the application context, so a recreated activity neither chains another
     * handler nor is kept alive by one.
     */
    private fun installCrashCatcher() {
        if (crashCatcherInstalled) return
        crashCatcherInstalled = true
        val app = applicationContext
        // Keep the existing handler so the new one can hand the crash on to it after writing the
        // file.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = Log.getStackTraceString(throwable)
                val ver = try {
                    val pi = app.packageManager.getPackageInfo(app.packageName, 0)
                    "versionCode=${pi.versionCode} versionName=${pi.versionName}"
                } catch (e: Exception) { "version=unknown" }
                // writeText overwrites the file, so only the most recent crash is kept.
                File(app.filesDir, "crash-last.txt").writeText(
                    "model=${Build.MODEL} android=${Build.VERSION.RELEASE} " +
                    "(sdk ${Build.VERSION.SDK_INT})\n$ver\nthread=${thread.name}\n$trace"
                )
            } catch (_: Throwable) {}
            // Delegating keeps the normal crash handling; if no handler was installed before,
            // nothing more happens here.
            prev?.uncaughtException(thread, throwable)
        }
    }

    /** If a crash report exists, shows a dialog with its first lines and lets the user copy or dismiss it. */
    private fun showCrashReportIfAny() {
        val f = File(filesDir, "crash-last.txt")
        if (!f.exists()) return
        // If the file cannot be read, no dialog is shown and the file is left in place.
        val full = try { f.readText() } catch (e: Exception) { return }
        // Only the first 20 lines go in the dialog; the copy button puts the whole text on the
        // clipboard.
        val preview = full.lines().take(20).joinToString("\n")
        // Only Dismiss deletes the file, so after Copy the dialog appears again on the next
        // launch; setCancelable(false) means back or an outside tap cannot close it without a
        // choice.
        AlertDialog.Builder(this)
            .setTitle("The app crashed last time")
            .setMessage("Copy the crash report and send it to the developer — it says exactly what went wrong.\n\n$preview")
            .setPositiveButton("Copy report") { _, _ ->
                try {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Room Scanner crash", full))
                    Toast.makeText(this, "Crash report copied", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "Could not copy the report", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Dismiss") { _, _ -> try { f.delete() } catch (_: Exception) {} }
            .setCancelable(false)
            .show()
    }

    /** Open the Design tab for [roomId]. */
    fun openDesigner(roomId: String?) {
        designRoomId = roomId
        showTab(TAB_DESIGN)
    }

    /** Open the 360° tab for [roomId]. */
    fun openPanorama(roomId: String?) {
        panoRoomId = roomId
        showTab(TAB_PANO)
    }

    private fun showTab(tab: Int) {
        currentTab = tab
        // Any value other than the five constants falls back to the Scan tab.
        val fragment: Fragment = when (tab) {
            TAB_SCAN   -> ArScanFragment()
            TAB_PHOTO  -> PhotoMeasureFragment()
            TAB_DESIGN -> DesignFragment()
            TAB_PANO   -> PanoFragment()
            TAB_SAVED  -> SavedFragment()
            else       -> ArScanFragment()
        }
        // A new fragment instance replaces the current one on every call, even when the same tab
        // is tapped again, so the previous fragment's state is dropped; commit() runs the
        // transaction asynchronously.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
        highlightTab(tab)
    }

    private fun highlightTab(tab: Int) {
        // Highlight active tab button
        val scan   = findViewById<Button>(R.id.tab_scan)
        val photo  = findViewById<Button>(R.id.tab_photo)
        val design = findViewById<Button>(R.id.tab_design)
        val pano   = findViewById<Button>(R.id.tab_pano)
        val saved  = findViewById<Button>(R.id.tab_saved)
        // Example: showTab(TAB_DESIGN) marks only the Design button selected at full opacity and
        // dims the other four to 0.6.
        listOf(scan to TAB_SCAN, photo to TAB_PHOTO, design to TAB_DESIGN,
               pano to TAB_PANO, saved to TAB_SAVED).forEach { (btn, t) ->
            btn.isSelected = (t == tab)
            btn.alpha = if (t == tab) 1f else 0.6f
        }
    }

    companion object {
        /**
         * These values are what the tab buttons pass to showTab and what its when branches match
         * on.
         */
        const val TAB_SCAN   = 0
        const val TAB_PHOTO  = 1
        const val TAB_DESIGN = 2
        const val TAB_PANO   = 3
        const val TAB_SAVED  = 4

        private const val KEY_TAB = "tab"
        private var crashCatcherInstalled = false
    }
}
