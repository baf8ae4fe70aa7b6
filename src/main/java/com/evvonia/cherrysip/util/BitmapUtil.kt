package com.evvonia.cherrysip.util

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapUtil {
    /**
     * Saves the bitmap as a PNG named fileName in the app's pictures folder.
     */
    fun savePicture(context: Context, bitmap: Bitmap, fileName: String) {
        val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: context.filesDir
        val file = File(dir, fileName)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

    }
}
