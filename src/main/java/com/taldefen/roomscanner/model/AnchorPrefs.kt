/*
 * Persists the chosen reference object as an integer index plus an optional custom size in one
 * private SharedPreferences file, and turns them back into the size used for calibration. The
 * index points into ANCHORS, whose order indexFor and kindFor mirror so an AnchorKind can be
 * stored and restored; a positive customSizeIn overrides the preset size.
 */
package com.taldefen.roomscanner.model

import android.content.Context

/** Chosen reference object + an optional custom size. */
object AnchorPrefs {
    private const val PREFS = "roomscanner"
    private const val KEY_ANCHOR = "anchor_index"
    private const val KEY_CUSTOM = "anchor_custom_in"

    /** Known-size reference objects the user can tap to calibrate tape-measure
     *  mode. Each carries its real dimension (inches) and whether that dimension
     *  is the vertical axis. */
    val ANCHORS = listOf(
        Anchor("TP roll — width", "ROLL", 4.5),
        Anchor("Outlet — two holes", "OUTLET", 1.531, useHeight = true),
        Anchor("Toggle switch — slot ends", "TOGGLE", 0.915, useHeight = true),
        Anchor("Rocker switch — top to bottom", "ROCKER", 2.62, useHeight = true),
        Anchor("Deck board — width", "DECK", 5.5),
        Anchor("4x4 post — width", "4x4", 3.5),
        Anchor("2x2 picket — width", "PICKET", 1.5),
        Anchor("Gutter 5 in (K-style)", "GUTTER 5", 5.0),
        Anchor("Gutter 6 in (K-style)", "GUTTER 6", 6.0),
    )

    fun selectedIndex(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_ANCHOR, 0)
    /**
     * A stored index outside 0..8 is clamped, e.g. 12 selects GUTTER 6 and -1 the TP roll, so a
     * stale value never throws.
     */
    fun selected(ctx: Context): Anchor =
        ANCHORS[selectedIndex(ctx).coerceIn(ANCHORS.indices)]
    /**
     * Read as a Float because save writes it with putFloat, so a Double custom size loses
     * precision on the round trip.
     */
    fun customSizeIn(ctx: Context): Double = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getFloat(KEY_CUSTOM, 0f).toDouble()          // 0 = use the preset

    /** Effective reference size: the custom size if set, else the
     *  selected preset. */
    fun effectiveSizeIn(ctx: Context): Double {
        val c = customSizeIn(ctx)
        // Zero or a negative custom size falls back to the preset, e.g. custom 0 with index 1
        // gives 1.531.
        return if (c > 0) c else selected(ctx).sizeIn
    }

    /** Save the chosen object + custom size. */
    fun save(ctx: Context, index: Int, customSizeIn: Double) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_ANCHOR, index).putFloat(KEY_CUSTOM, customSizeIn.toFloat()).apply()

    // ── AnchorKind ↔ stored index mapping ──

    fun indexFor(kind: AnchorKind): Int = when (kind) {
        AnchorKind.TP_ROLL -> 0;   AnchorKind.OUTLET -> 1
        AnchorKind.SWITCH_TOGGLE -> 2;    AnchorKind.SWITCH_ROCKER -> 3
        AnchorKind.DECK -> 4;      AnchorKind.POST_4X4 -> 5
        AnchorKind.PICKET -> 6
        AnchorKind.GUTTER_5 -> 7;  AnchorKind.GUTTER_6 -> 8
    }
    /**
     * Clamps like selected, so any index maps to a kind; this order must stay in step with ANCHORS
     * and indexFor.
     */
    fun kindFor(index: Int): AnchorKind = when (index.coerceIn(ANCHORS.indices)) {
        0 -> AnchorKind.TP_ROLL;   1 -> AnchorKind.OUTLET;     2 -> AnchorKind.SWITCH_TOGGLE
        3 -> AnchorKind.SWITCH_ROCKER; 4 -> AnchorKind.DECK;   5 -> AnchorKind.POST_4X4
        6 -> AnchorKind.PICKET; 7 -> AnchorKind.GUTTER_5; else -> AnchorKind.GUTTER_6
    }
}
