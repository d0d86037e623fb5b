/*
 * Defines the reference objects the user can pick, each with its real size in inches and whether
 * that size runs vertically; the first three kinds also carry a two-tap prompt and face size, and
 * fromKey turns a stored string key back into a kind.
 */
package com.taldefen.roomscanner.model

/** A selectable reference-object spec. */
enum class AnchorKind(
    val key: String, val label: String, val sizeIn: Double, val useHeight: Boolean,
    val short: String,
    /** True for kinds measured by tapping the object's two ends. */
    val twoTap: Boolean = false,
    /** Prompt describing what the two taps measure. */
    val twoTapHint: String = "",
    /** Face dimensions (inches) for [twoTap] kinds. */
    val faceWIn: Double = 0.0,
    val faceHIn: Double = 0.0,
) {
    OUTLET("outlet", "Outlet — two holes", 1.531, true, "OUTLET", twoTap = true,
        twoTapHint = "Tap the two holes of the outlet — top one, then the bottom one",
        faceWIn = 1.3, faceHIn = 2.62),
    SWITCH_TOGGLE("switch-toggle", "Toggle switch — slot ends", 0.915, true, "TOGGLE", twoTap = true,
        twoTapHint = "Tap the top and bottom of the toggle slot",
        faceWIn = 0.396, faceHIn = 0.915),
    SWITCH_ROCKER("switch-rocker", "Rocker switch — top to bottom", 2.62, true, "ROCKER", twoTap = true,
        twoTapHint = "Tap the top and bottom of the rocker",
        faceWIn = 1.3, faceHIn = 2.62),
    /**
     * Kinds from here down leave twoTap false, so their face sizes stay 0.0.
     */
    TP_ROLL("tproll", "Toilet-paper roll — width", 4.5, false, "ROLL"),
    DECK("deck", "Deck board — width", 5.5, true, "DECK"),
    POST_4X4("post4x4", "4x4 post — width", 3.5, false, "4x4"),
    PICKET("picket", "2x2 picket — width", 1.5, false, "PICKET"),
    GUTTER_5("gutter5", "Gutter 5 in (K-style)", 5.0, true, "GUTTER 5"),
    GUTTER_6("gutter6", "Gutter 6 in (K-style)", 6.0, true, "GUTTER 6");

    companion object {
        /**
         * Returns null when k is null or matches no key; the declaration order here is not the
         * stored preference index, which AnchorPrefs.indexFor maps separately.
         */
        fun fromKey(k: String?) = entries.firstOrNull { it.key == k }
    }
}
