package com.evvonia.cherrysip.grafika.gles

import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
class FullFrameRect(private var program: Texture2dProgram?) {
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private val vertices = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val texCoords = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    /**
     * With doEglCleanup the program is deleted too (needs the EGL context current).
     */
    fun release(doEglCleanup: Boolean) {
        if (doEglCleanup) program?.release()
        program = null
    }

    fun createTextureObject(): Int = program!!.createTextureObject()

    fun drawFrame(textureId: Int, texMatrix: FloatArray) {
        program!!.draw(identity, vertices, 4, texMatrix, texCoords, textureId)
    }

    private fun floatBuffer(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}
