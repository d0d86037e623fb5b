/*
 * A named viewpoint: eye position and facing direction in degrees.
 */
package com.taldefen.roomscanner.pano

data class PanoFrame(val name: String, val eyeX: Double, val eyeY: Double, val yawDeg: Double)
