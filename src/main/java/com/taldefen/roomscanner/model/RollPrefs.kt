/*
 * Keeps the roll width and a confirmed flag in the private "roomscanner" shared preferences.
 */
package com.taldefen.roomscanner.model

import android.content.Context

/** Stores and retrieves the user-confirmed toilet-paper-roll width (inches). */
object RollPrefs {
    private const val PREFS = "roomscanner"
    private const val KEY_WIDTH_IN = "roll_width_in"
    private const val KEY_CONFIRMED = "roll_confirmed"
    const val DEFAULT_WIDTH_MM = 114.0
    const val DEFAULT_WIDTH_IN = 4.5

    fun isConfirmed(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONFIRMED, false)
    /**
     * Returns 4.5 until a width has been saved; the value is stored as a Float.
     */
    fun widthIn(ctx: Context): Double =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_WIDTH_IN, DEFAULT_WIDTH_IN.toFloat()).toDouble()
    /**
     * Saving also marks the width as confirmed, and apply writes it asynchronously.
     */
    fun save(ctx: Context, widthIn: Double) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat(KEY_WIDTH_IN, widthIn.toFloat())
            .putBoolean(KEY_CONFIRMED, true)
            .apply()
    }
}
