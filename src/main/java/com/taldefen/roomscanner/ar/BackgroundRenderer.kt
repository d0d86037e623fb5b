/*
 * Draws the camera image behind the AR scene: one external texture that the session fills, a
 * full-screen quad and one shader program, all created on the GL thread.
 */
package com.taldefen.roomscanner.ar

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Callers must run createOnGlThread once on the GL thread before textureId or draw; until then
 * texture holds -1 and program holds 0.
 */
class BackgroundRenderer {
    private var texture = -1
    private var program = 0
    /**
     * Clip-space corners, two floats each, in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right, so four vertices cover the whole viewport.
     */
    private val quad = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Texture coordinates paired one to one with the quad's corners: v is 1 at the two bottom
     * corners and 0 at the two top ones.
     */
    private val uvs = floatBuffer(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f))

    fun createOnGlThread() {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        texture = ids[0]
        // The texture is bound before the filter calls because glTexParameteri acts on whatever
        // texture is bound to the external target.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER,
            "attribute vec4 a_Position; attribute vec2 a_Uv; varying vec2 v_Uv;" +
            "void main() { gl_Position = a_Position; v_Uv = a_Uv; }"))
        // samplerExternalOES is only usable after the extension directive, which must come first
        // in the shader source, ahead of the precision line.
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER,
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float; varying vec2 v_Uv;" +
            "uniform samplerExternalOES u_Tex; void main() { gl_FragColor = texture2D(u_Tex, v_Uv); }"))
        GLES20.glLinkProgram(program)
    }

    fun textureId(): Int = texture

    fun draw(frame: Frame) {
        // Depth test and depth writes are off for the background so the camera image cannot hide
        // or clip scene geometry drawn after it; both are turned back on at the end.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glUseProgram(program)
        val aPos = GLES20.glGetAttribLocation(program, "a_Position")
        val aUv = GLES20.glGetAttribLocation(program, "a_Uv")
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, uvs)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glEnableVertexAttribArray(aUv)
        // A triangle strip of 4 vertices yields two triangles, (0,1,2) and (1,2,3), which together
        // fill the screen.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aUv)
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    companion object {
        /**
         * GL needs a direct buffer in native byte order; 4 bytes per float, and position(0)
         * rewinds it so GL reads from the first value.
         */
        fun floatBuffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .apply { put(values); position(0) }

        fun loadShader(type: Int, src: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, src)
            GLES20.glCompileShader(shader)
            return shader
        }
    }
}
