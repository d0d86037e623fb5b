/*
 * Builds panorama viewpoints for a room from its corner list. The first is a centre frame facing
 * the longest wall's midpoint from the far side of the centroid. Then there is one frame per
 * corner, nudged toward the centroid and facing it. Yaw comes from atan2, so 0 degrees faces +x.
 */
package com.taldefen.roomscanner.pano

import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.dist
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

fun framesFor(room: Room): List<PanoFrame> {
    // With fewer than three corners there is no polygon, so one fixed fallback frame is returned.
    if (room.corners.size < 3) return listOf(PanoFrame("Centre", 72.0, 60.0, 0.0))
    val cx = room.corners.sumOf { it.x } / room.corners.size
    val cy = room.corners.sumOf { it.y } / room.corners.size
    val frames = mutableListOf<PanoFrame>()

    // Midpoint of the longest wall; the centre frame looks at it from the opposite side.
    var best = 0.0
    var mx = cx; var my = cy
    for (i in room.corners.indices) {
        val a = room.corners[i]; val b = room.corners[(i + 1) % room.corners.size]
        val dx = (a.x + b.x) / 2; val dy = (a.y + b.y) / 2
        val d = dist(a, b)
        if (d > best) { best = d; mx = dx; my = dy }
    }
    val back = 0.45
    // For example, with the centroid at (100,100) and the midpoint at (100,40), the eye lands at
    // (100,127).
    val ex = cx + (cx - mx) * back; val ey = cy + (cy - my) * back
    frames += PanoFrame("Centre", ex, ey, Math.toDegrees(atan2(my - ey, mx - ex)))

    // One frame per corner, stepped inwards and facing the centroid.
    room.corners.forEachIndexed { i, c ->
        val dx = cx - c.x; val dy = cy - c.y
        // Clamping to 1 avoids dividing by zero when a corner lies on the centroid.
        val len = sqrt(dx * dx + dy * dy).coerceAtLeast(1.0)
        val ux = dx / len; val uy = dy / len
        // The inset is capped at 18 and at 40% of the distance, so a frame never passes the
        // centroid.
        val inset = min(18.0, len * 0.40)
        val corx = c.x + ux * inset; val cory = c.y + uy * inset
        frames += PanoFrame("Corner ${i + 1}", corx, cory, Math.toDegrees(atan2(cy - cory, cx - corx)))
    }
    return frames
}
