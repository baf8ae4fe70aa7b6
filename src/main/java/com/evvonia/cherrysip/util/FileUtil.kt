/*
 * Wraps java.io.File reads and writes and Android asset copying so that failures are logged
 * through LogUtil instead of thrown. The read and write helpers report failure as null or false,
 * while delete and asset copy return nothing. Each call opens and closes its own file, and no
 * state is shared between calls.
 */
package com.evvonia.cherrysip.util

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileUtil {
    fun deleteFile(file: File) {
        if (file.exists()) {
            try {
                file.delete()
            } catch (e: IOException) {
                LogUtil.e("CherrySip", "Could not delete file ${file.absolutePath}")
            }
        }
    }

    /**
     * Reads the whole file into memory. A missing file and any other exception both log and fall
     * through to null, so callers cannot tell the two apart from the result.
     */
    fun getFileContents(filePath: String): ByteArray? {
        try {
            return File(filePath).readBytes()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            "File '$filePath' not found: $e".logE()
        } catch (e: Exception) {
            e.printStackTrace()
            "Failed to read file '$filePath': $e".logE()
        }
        return null
    }

    /**
     * Replaces any existing content. Only IOException is caught, so other exceptions propagate to
     * the caller.
     */
    fun putFileContents(filePath: String, contents: ByteArray): Boolean {
        try {
            File(filePath).writeBytes(contents)
            return true
        } catch (e: IOException) {
            LogUtil.e("CherrySip", "Failed to write file '$filePath': $e")
            return false
        }
    }

    /**
     * 追加写入文件
     */
    fun appendFileContents(filePath: String, contents: ByteArray): Boolean {
        try {
            // Appends to an existing file and otherwise writes a new one with the contents. Either
            // way the result is true unless an IOException occurs.
            if (File(filePath).exists()) {
                File(filePath).appendBytes(contents)
            } else {
                File(filePath).writeBytes(contents)
            }
            return true
        } catch (e: IOException) {
            LogUtil.e("CherrySip", "Failed to write file '$filePath': $e")
            return false
        }
    }

    fun copyAssetToFile(context: Context, asset: String, path: String) {
        try {
            "before copy asset to file >> $asset copy to $path".logI()

            // Copies in 512-byte chunks, and use closes both streams even when a read or write
            // fails.
            val buffer = ByteArray(512)
            context.assets.open(asset).use { input ->
                FileOutputStream(path).use { output ->
                    var bytesRead = input.read(buffer)
                    // read returns -1 at end of stream, and only the first bytesRead bytes of the
                    // buffer are valid. For example, a 700-byte asset is written as 512 bytes and
                    // then 188.
                    while (bytesRead != -1) {
                        output.write(buffer, 0, bytesRead)
                        bytesRead = input.read(buffer)
                    }
                }
            }
            "$asset copy ok".logI()
        } catch (e: IOException) {
            "Failed to copy asset '$asset' to file: $e".logE()
        }
    }

    fun File.copyInputStreamToFile(inputStream: InputStream): Boolean {
        try {
            // Overwrites the receiver file and closes the output stream, but leaves the input
            // stream open for the caller to close.
            FileOutputStream(this).use { outputStream -> inputStream.copyTo(outputStream) }
            return true
        } catch (e: IOException) {
            LogUtil.e("CherrySip", "Failed to write file '${this.absolutePath}': $e")
            return false
        }
    }
}
