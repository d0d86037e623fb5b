/*
 * Top-level helpers for anchor choice per room type, point distance, unit conversion and display
 * formatting of lengths, areas and timestamps.
 */
package com.taldefen.roomscanner.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The `when` lists every RoomType branch, so adding a new type requires a branch here.
 */
fun anchorsForRoomType(t: RoomType): List<AnchorKind> = when (t) {
    RoomType.BATHROOM -> listOf(AnchorKind.TP_ROLL, AnchorKind.OUTLET, AnchorKind.SWITCH_TOGGLE, AnchorKind.SWITCH_ROCKER)
    RoomType.ROOM, RoomType.KITCHEN -> listOf(AnchorKind.OUTLET, AnchorKind.SWITCH_TOGGLE, AnchorKind.SWITCH_ROCKER)
    // Outside mode supports deck boards + fences + gutters.
    RoomType.OUTSIDE -> listOf(
        AnchorKind.DECK,
        AnchorKind.POST_4X4,
        AnchorKind.PICKET,
        AnchorKind.GUTTER_5,
        AnchorKind.GUTTER_6,
    )
}

/**
 * Euclidean distance between two points.
 */
fun dist(a: Pt, b: Pt): Double {
    val dx = a.x - b.x; val dy = a.y - b.y
    return sqrt(dx * dx + dy * dy)
}

/**
 * Uses 39.3701 inches per meter, e.g. 2.0 m gives 78.74 in.
 */
fun metersToInches(m: Float): Double = m * 39.3701

fun formatInches(inches: Double): String {
    // Rounded to a tenth first, so 35.98 carries to "3 ft 0 in" rather than "2 ft 12.0 in".
    val total = Math.round(inches * 10) / 10.0
    // Values below 0.0001, including negatives, print as "0 in".
    if (total < 0.0001) return "0 in"
    val ft = (total / 12).toInt()
    val rem = total - ft * 12.0
    // A whole remainder prints without decimals: 30.5 gives 2 ft and 6.5, so "2 ft 6.5 in", while
    // 30.02 gives "2 ft 6 in" and 29.98 also "2 ft 6 in".
    val remStr = if (abs(rem - rem.toInt()) < 0.05) "${rem.toInt()}" else "%.1f".format(rem)
    return if (ft > 0) "$ft ft $remStr in" else "$remStr in"
}

fun formatSqFt(sqFt: Double): String = "%.1f sq ft".format(sqFt)

fun formatDate(ts: Long): String =
    SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(Date(ts))
