/*
 * Starts MainActivity under Robolectric, runs the work its start posted, then prints the visible,
 * non-blank texts of the first screen in depth-first view order, one per line.
 */
package com.taldefen.roomscanner

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Start command: runs MainActivity under Robolectric and prints the texts on its first screen. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        texts(activity.window.decorView).forEach { println(it) }
    }

    companion object {
        /**
         * Walks the view tree depth first. A view that is not VISIBLE hides its whole subtree, and
         * Buttons and EditTexts count because they are TextViews.
         */
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
