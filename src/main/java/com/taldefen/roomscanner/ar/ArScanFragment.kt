package com.taldefen.roomscanner.ar

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.taldefen.roomscanner.R
import com.taldefen.roomscanner.model.Measurement
import com.taldefen.roomscanner.model.Pt
import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.RoomStore
import com.taldefen.roomscanner.model.dist
import com.taldefen.roomscanner.model.formatInches
import com.taldefen.roomscanner.model.formatSqFt
import com.taldefen.roomscanner.model.metersToInches
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableException

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The augmented-reality real-time scan.
 *
 * The user walks the camera around, taps the screen to drop anchors on real surfaces ARCore has detected (planes),
 * and the room geometry (corners, walls, area) is measured live. When ARCore isn't supported on the device an
 * informative unavailable screen is shown instead.
 */
class ArScanFragment : Fragment() {

    private var glView: GLSurfaceView? = null
    private var statusText: TextView? = null
    private var readoutText: TextView? = null
    private var hintText: TextView? = null

    /** Localised ARCore status strings, resolved once the view exists. */
    private var strSearching = ""
    private var strReady = ""
    private var strNoSurface = ""

    private var session: Session? = null
    private var userRequestedInstall = true
    private var arUnavailable = false

    /** The tap from the UI thread; consumed on the GL thread to do the hit-test. */
    @Volatile private var pendingTapX = -1f
    @Volatile private var pendingTapY = -1f

    /**
     * The anchors placed in this session (a corner/point = an anchor). The UI and GL threads both
     * use it, so every access holds its lock.
     */
    private val anchors = mutableListOf<Anchor>()

    /**
     * ROOM mode (the main feature): every tap adds a corner of the room polygon; the readout shows corners,
     * perimeter and area. Toggling to DISTANCE mode: the anchors are reset and only 2 points are kept for A→B
     * measurements.
     */
    private var roomMode = true

    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted && isAdded) statusText?.text = getString(R.string.ar_no_camera)
    }

    private val installLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { /* result is not used */ }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Cache the localised status strings so the status updates posted from the GL thread can reuse them.
        strSearching = getString(R.string.ar_searching)
        strReady = getString(R.string.ar_ready)
        strNoSurface = getString(R.string.ar_no_surface)
        return inflater.inflate(R.layout.fragment_ar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        glView = view.findViewById(R.id.ar_gl_view)
        statusText = view.findViewById(R.id.ar_status)
        readoutText = view.findViewById(R.id.ar_readout)
        hintText = view.findViewById(R.id.ar_hint)

        glView?.apply {
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(ArRenderer())
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            setOnTouchListener { _, event ->
                if (event.action == android.view.MotionEvent.ACTION_UP) {
                    pendingTapX = event.x
                    pendingTapY = event.y
                }
                true
            }
        }

        view.findViewById<Button>(R.id.btn_ar_mode).setOnClickListener {
            roomMode = !roomMode
            clearAnchors()
            updateModeButton(view)
            updateReadout()
        }
        view.findViewById<Button>(R.id.btn_ar_undo).setOnClickListener {
            synchronized(anchors) {
                if (anchors.isNotEmpty()) anchors.removeAt(anchors.lastIndex).detach()
            }
            updateReadout()
        }
        view.findViewById<Button>(R.id.btn_ar_clear).setOnClickListener {
            clearAnchors()
            updateReadout()
        }
        view.findViewById<Button>(R.id.btn_ar_save).setOnClickListener { saveRoom() }

        updateModeButton(view)
        updateReadout()
    }

    private fun updateModeButton(view: View) {
        view.findViewById<Button>(R.id.btn_ar_mode).text = getString(
            if (roomMode) R.string.ar_mode_room else R.string.ar_mode_distance
        )
        hintText?.text = if (roomMode) getString(R.string.ar_hint_room) else getString(R.string.ar_hint_distance)
    }

    // ── ARCore session lifecycle ──────────────────────────────────────────────────

    override fun onResume() {
        super.onResume()
        if (arUnavailable) return
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermission.launch(Manifest.permission.CAMERA)
            return
        }
        if (session == null) {
            try {
                when (ArCoreApk.getInstance().checkAvailability(requireContext())) {
                    ArCoreApk.Availability.UNKNOWN_CHECKING -> {
                        // try again shortly (check is asynchronous)
                        view?.postDelayed({ if (isResumed) onResume() }, 500)
                        return
                    }
                    ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE -> {
                        markUnavailable(getString(R.string.ar_unsupported))
                        return
                    }
                    else -> { /* supported — maybe install/update first */ }
                }
                when (ArCoreApk.getInstance().requestInstall(requireActivity(), userRequestedInstall)) {
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                        userRequestedInstall = false; return
                    }
                    else -> Unit
                }
                session = Session(requireContext()).also { s ->
                    val config = Config(s)
                    if (s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                        config.depthMode = Config.DepthMode.AUTOMATIC
                    }
                    config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                    s.configure(config)
                }
            } catch (e: UnavailableException) {
                markUnavailable(getString(R.string.ar_unavailable, e.message.orEmpty().trimEnd()))
                return
            } catch (e: Exception) {
                markUnavailable(getString(R.string.ar_unavailable, e.message.orEmpty().trimEnd()))
                return
            }
        }
        try {
            session?.resume()
            glView?.onResume()
            statusText?.text = getString(R.string.ar_ready)
        } catch (e: Exception) {
            markUnavailable(getString(R.string.ar_unavailable, e.message.orEmpty()))
        }
    }

    override fun onPause() {
        super.onPause()
        glView?.onPause()
        try { session?.pause() } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        try { session?.close() } catch (_: Exception) {}
        session = null
    }

    override fun onDestroyView() {
        glView = null; statusText = null; readoutText = null; hintText = null
        super.onDestroyView()
    }

    private fun markUnavailable(msg: String) {
        arUnavailable = true
        statusText?.text = msg
        glView?.visibility = View.GONE
        hintText?.text = getString(R.string.ar_unavailable_hint)
    }

    // ── Anchors & measurement ────────────────────────────────────────────────────

    private fun clearAnchors() = synchronized(anchors) {
        anchors.forEach { try { it.detach() } catch (_: Exception) {} }
        anchors.clear()
    }

    /** A tap: hit-test against the detected plane (called from the GL thread). */
    private fun onTap(frame: Frame, x: Float, y: Float) {
        val hits = try { frame.hitTest(x, y) } catch (_: Exception) { return }
        if (hits.isEmpty()) {
            activity?.runOnUiThread { if (isAdded) context?.let { Toast.makeText(it, strNoSurface, Toast.LENGTH_SHORT).show() } }
            return
        }
        // Prefer a hit on a plane; otherwise use the first hit.
        val best = hits.firstOrNull { it.trackable is Plane } ?: hits[0]
        val anchor = try { best.createAnchor() } catch (_: Exception) { return }
        synchronized(anchors) {
            if (!roomMode && anchors.size >= 2) clearAnchors() // distance mode starts over after two points
            anchors.add(anchor)
        }
        activity?.runOnUiThread { if (isAdded) updateReadout() }
    }

    /** The anchors as 2D floor points (x = X, y = Z in inches), for the shared Room. */
    private fun anchorPointsInches(): List<Pt> = synchronized(anchors) { anchors.map { a ->
        val p = a.pose
        Pt(metersToInches(p.tx()), metersToInches(p.tz()))
    } }

    private fun updateReadout() {
        if (!isAdded) return // may be called after the fragment is detached
        val pts = anchorPointsInches()
        val text = when {
            pts.isEmpty() -> getString(R.string.ar_readout_empty)
            !roomMode -> if (pts.size >= 2) {
                val d = dist(pts[0], pts[1])
                getString(R.string.ar_readout_distance, formatInches(d))
            } else getString(R.string.ar_readout_one_point)
            else -> {
                // room: running summary of corners, perimeter and area
                val rtmp = Room(name = "tmp", source = "ar", corners = pts.toMutableList())
                val sb = StringBuilder(getString(R.string.ar_readout_corners, pts.size))
                if (pts.size >= 2) sb.append("\n").append(getString(R.string.ar_readout_perimeter, formatInches(rtmp.perimeterIn())))
                if (pts.size >= 3) sb.append("\n").append(getString(R.string.ar_readout_area, formatSqFt(rtmp.areaSqFt())))
                sb.toString()
            }
        }
        readoutText?.text = text
    }

    /** Save the result of this AR scan as a room/distance into the shared RoomStore. */
    private fun saveRoom() {
        val pts = anchorPointsInches()
        if (pts.size < 2) {
            Toast.makeText(requireContext(), R.string.ar_save_too_few, Toast.LENGTH_SHORT).show()
            return
        }
        val existing = RoomStore.loadAll(requireContext())
        val room = Room(name = "Room ${existing.size + 1}", source = "ar")
        room.corners.addAll(pts)
        if (!roomMode && pts.size == 2) {
            room.measurements.add(Measurement("Distance", dist(pts[0], pts[1])))
        } else {
            // record each edge of the polygon as a wall measurement
            for (i in pts.indices) {
                val a = pts[i]; val b = pts[(i + 1) % pts.size]
                if (pts.size > 2 || i == 0) {
                    room.measurements.add(Measurement("Wall ${i + 1}", dist(a, b)))
                }
            }
        }
        RoomStore.save(requireContext(), room)
        Toast.makeText(requireContext(), getString(R.string.saved_room, room.name), Toast.LENGTH_SHORT).show()
    }

    // ── Renderer ──────────────────────────────────────────────────────────────────

    /**
     * Renders the camera feed + the placed anchors (orange points) + the outline through them (green lines).
     * All ARCore calls are on the GL thread.
     */
    private inner class ArRenderer : GLSurfaceView.Renderer {
        private val background = BackgroundRenderer()
        private val pointProgram by lazy { buildPointProgram() }
        private val viewMatrix = FloatArray(16)
        private val projMatrix = FloatArray(16)
        private val modelMatrix = FloatArray(16)
        private val modelViewMatrix = FloatArray(16)
        private val mvpMatrix = FloatArray(16)

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glClearColor(0.05f, 0.05f, 0.08f, 1f)
            background.createOnGlThread()
            try { session?.setCameraTextureName(background.textureId()) } catch (_: Exception) {}
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            val act = activity ?: return
            try { session?.setDisplayGeometry(act.display?.rotation ?: 0, width, height) } catch (_: Exception) {}
        }

        private var lastRotation = -1

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            val s = session ?: return
            val frame = try { s.update() } catch (_: Exception) { return }

            // keep the projection aspect ratio matched to the actual screen rotation
            val act = activity
            val rot: Int? = act?.display?.rotation
            if (act != null && rot != null && rot != lastRotation) {
                lastRotation = rot
                try {
                    // Use the full display size for the new rotation.
                    val p = Point()
                    @Suppress("DEPRECATION")
                    act.windowManager.defaultDisplay.getSize(p)
                    s.setDisplayGeometry(rot, p.x, p.y)
                } catch (_: Exception) {}
            }

            // Process a pending tap here, where the current frame is available for the hit-test.
            if (pendingTapX >= 0f) {
                val tx = pendingTapX; val ty = pendingTapY
                pendingTapX = -1f; pendingTapY = -1f
                onTap(frame, tx, ty)
            }

            background.draw(frame)

            val camera = frame.camera
            if (camera.trackingState != TrackingState.TRACKING) {
                activity?.runOnUiThread { if (isAdded) statusText?.text = strSearching }
                return
            }
            // switch the status from "searching" to "ready" on the UI thread
            activity?.runOnUiThread {
                if (isAdded && statusText?.text == strSearching) statusText?.text = strReady
            }

            camera.getViewMatrix(viewMatrix, 0)
            camera.getProjectionMatrix(projMatrix, 0, 0.1f, 100f)

            synchronized(anchors) {
                if (anchors.isNotEmpty()) {
                    drawAnchorPoints()
                    if (anchors.size >= 2) drawFloorOutline()
                }
            }
        }

        /** Draw the anchors as points (in world space). */
        private fun drawAnchorPoints() {
            GLES20.glUseProgram(pointProgram)
            val uMvp = GLES20.glGetUniformLocation(pointProgram, "u_MVP")
            val uColor = GLES20.glGetUniformLocation(pointProgram, "u_Color")
            val aPos = GLES20.glGetAttribLocation(pointProgram, "a_Position")
            GLES20.glEnableVertexAttribArray(aPos)
            GLES20.glUniform4f(uColor, 1f, 0.8f, 0.1f, 1f) // orange point

            for (a in anchors) {
                a.pose.toMatrix(modelMatrix, 0)
                Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0)
                Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelViewMatrix, 0)
                GLES20.glUniformMatrix4fv(uMvp, 1, false, mvpMatrix, 0)
                val v = BackgroundRenderer.floatBuffer(floatArrayOf(0f, 0f, 0f))
                GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 0, v)
                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1)
            }
            GLES20.glDisableVertexAttribArray(aPos)
        }

        /** Draw the outline through the anchors as a green line strip in world space. */
        private fun drawFloorOutline() {
            GLES20.glUseProgram(pointProgram)
            val uMvp = GLES20.glGetUniformLocation(pointProgram, "u_MVP")
            val uColor = GLES20.glGetUniformLocation(pointProgram, "u_Color")
            val aPos = GLES20.glGetAttribLocation(pointProgram, "a_Position")
            GLES20.glEnableVertexAttribArray(aPos)

            val line = FloatArray(anchors.size * 3)
            for (i in anchors.indices) {
                val pose = anchors[i].pose
                line[i * 3] = pose.tx(); line[i * 3 + 1] = pose.ty(); line[i * 3 + 2] = pose.tz()
            }
            Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, viewMatrix, 0)
            GLES20.glUniformMatrix4fv(uMvp, 1, false, mvpMatrix, 0)
            GLES20.glUniform4f(uColor, 0.2f, 0.9f, 0.4f, 1f) // green line
            val buf = BackgroundRenderer.floatBuffer(line)
            GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 0, buf)
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, anchors.size)
            GLES20.glDisableVertexAttribArray(aPos)
        }

        /** Small GLES2 shader: a fixed world-space point with a MVP + uniform color. */
        private fun buildPointProgram(): Int {
            val vs = BackgroundRenderer.loadShader(
                GLES20.GL_VERTEX_SHADER,
                "uniform mat4 u_MVP;\n" +
                        "attribute vec4 a_Position;\n" +
                        "void main() {\n" +
                        "  gl_Position = u_MVP * a_Position;\n" +
                        "  gl_PointSize = 28.0;\n" +
                        "}"
            )
            val fs = BackgroundRenderer.loadShader(
                GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;\n" +
                        "uniform vec4 u_Color;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = u_Color;\n" +
                        "}"
            )
            val p = GLES20.glCreateProgram()
            GLES20.glAttachShader(p, vs); GLES20.glAttachShader(p, fs); GLES20.glLinkProgram(p)
            return p
        }
    }
}
