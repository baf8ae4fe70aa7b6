package com.evvonia.cherrysip.screencapture

import android.graphics.Bitmap
import android.opengl.GLES20
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.nio.IntBuffer

object GLReadPixelsHelper {
    @Throws(FileNotFoundException::class)
    fun saveCurrentSurface(width: Int, height: Int, file: File) {
        val pixLen = width * height
        val intArray = IntArray(pixLen)
        val intBuffer = IntBuffer.wrap(intArray)
        intBuffer.position(0)

        // Reads from the GL context current on the calling thread, and GL returns rows starting at
        // the bottom.
        GLES20.glReadPixels(
            0, 0, width, height,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            intBuffer
        )

        val flippedArray = IntArray(pixLen)
        // Flip the rows so the bitmap is top-down. For example, with height 4, source row 0 lands
        // in row 3.
        for (y in 0 until height) {
            val srcOffset = y * width
            val dstOffset = (height - y - 1) * width
            System.arraycopy(intArray, srcOffset, flippedArray, dstOffset, width)
        }

        // The ints hold GL's RGBA bytes as they lie in memory, which is the bitmap's own layout;
        // as ARGB color ints (createBitmap(int[])) red and blue would swap.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(flippedArray))

        file.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        Log.i("GLReadPixelsHelper", "saved: ${file.absolutePath}")
    }
}
