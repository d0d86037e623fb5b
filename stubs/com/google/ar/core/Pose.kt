/*
 * Stand-in for the ARCore device library (not served by any registry here): a camera held at a
 * fixed height over a flat floor, so the app's AR code runs without a device.
 */
package com.google.ar.core

class Pose(private val x: Float, private val y: Float, private val z: Float) {
    fun tx() = x
    fun ty() = y
    fun tz() = z
    fun toMatrix(dest: FloatArray, offset: Int) {
        android.opengl.Matrix.setIdentityM(dest, offset)
        dest[offset + 12] = x; dest[offset + 13] = y; dest[offset + 14] = z
    }
}

class Anchor internal constructor(val pose: Pose) {
    var trackingState = TrackingState.TRACKING
        private set
    fun detach() { trackingState = TrackingState.STOPPED }
}

class HitResult internal constructor(val trackable: Trackable, private val pose: Pose) {
    fun createAnchor() = Anchor(pose)
}
