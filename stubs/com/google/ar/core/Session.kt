/*
 * Stand-in for the ARCore device library (not served by any registry here): a camera held at a
 * fixed height over a flat floor, so the app's AR code runs without a device.
 */
package com.google.ar.core

import android.content.Context
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

class Session(context: Context) {
    internal var width = 0
    internal var height = 0
    private var running = false
    private var closed = false

    fun isDepthModeSupported(mode: Config.DepthMode) = mode == Config.DepthMode.DISABLED
    fun configure(config: Config) {}
    fun resume() { check(!closed) { "session closed" }; running = true }
    fun pause() { running = false }
    fun close() { running = false; closed = true }
    fun setCameraTextureName(name: Int) {}
    fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int) { width = widthPx; height = heightPx }
    fun update(): Frame { check(running) { "session not resumed" }; return Frame(this) }
}

/** The camera: EYE_HEIGHT metres above the floor at x = z = 0, facing -z, pitched down PITCH_DEG. */
class Camera internal constructor(private val session: Session) {
    val trackingState: TrackingState
        get() = if (session.width > 0 && session.height > 0) TrackingState.TRACKING else TrackingState.PAUSED

    fun getViewMatrix(dest: FloatArray, offset: Int) {
        android.opengl.Matrix.setRotateM(dest, offset, -PITCH_DEG, 1f, 0f, 0f)
        android.opengl.Matrix.translateM(dest, offset, 0f, -EYE_HEIGHT, 0f)
    }

    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        val aspect = if (session.height > 0) session.width.toFloat() / session.height else 1f
        android.opengl.Matrix.perspectiveM(dest, offset, FOV_Y_DEG, aspect, near, far)
    }

    companion object {
        const val EYE_HEIGHT = 1.4f
        const val PITCH_DEG = 20f
        const val FOV_Y_DEG = 60f
    }
}

class Frame internal constructor(private val session: Session) {
    val camera = Camera(session)

    /** Casts the ray through screen pixel (x, y) and returns its hit on the floor, if any. */
    fun hitTest(x: Float, y: Float): List<HitResult> {
        if (session.width <= 0 || session.height <= 0) return emptyList()
        val t = tan(Math.toRadians(Camera.FOV_Y_DEG / 2.0))
        val nx = (2.0 * x / session.width - 1) * t * session.width / session.height
        val ny = (1 - 2.0 * y / session.height) * t
        val p = Math.toRadians(-Camera.PITCH_DEG.toDouble())
        // Camera ray (nx, ny, -1) turned about the x axis by the pitch.
        val dirY = ny * cos(p) + sin(p)
        val dirZ = ny * sin(p) - cos(p)
        if (dirY >= -1e-9) return emptyList()
        val k = Camera.EYE_HEIGHT / -dirY
        return listOf(HitResult(Plane(), Pose((nx * k).toFloat(), 0f, (dirZ * k).toFloat())))
    }
}
