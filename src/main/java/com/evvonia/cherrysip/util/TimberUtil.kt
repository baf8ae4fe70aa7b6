/*
 * Sends Timber log calls to Logcat and to one log file per day, and deletes log files that are
 * more than a week old. Call init first: it sets logDirectory, records the debug flag, plants a
 * ReleaseTree and runs the cleanup. After that, each Timber call reaches ReleaseTree.log, which
 * prints to Logcat in debug mode and passes the line to writeToFile. writeToFile formats and
 * appends the line on one background thread. The debug flag is shared by both paths and also
 * decides whether lines are sent to CherrySipSDK.logBusSender.
 */
package com.evvonia.cherrysip.util

import android.content.Context
import android.os.Process
import android.util.Log
import com.evvonia.cherrysip.CherrySipSDK
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import timber.log.Timber

object TimberUtil {
    lateinit var logDirectory: File
    private const val MAX_LOG_DAYS = 7L // 保留最近 7 天的日志
    private var isDebugMode = true

    /**
     * A single thread means log lines are appended in the order they were queued, and only one
     * FileWriter is open at a time.
     */
    private val logDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val logScope = CoroutineScope(logDispatcher + SupervisorJob())

    /**
     * 初始化 Timber
     */
    fun init(context: Context, isDebugMode: Boolean) {
        this.logDirectory = File(context.getExternalFilesDir(null)?.absolutePath + "/logs")
        if (!logDirectory.exists()) {
            logDirectory.mkdirs()
        }
        this.isDebugMode = isDebugMode
        Log.i("CherrySip","timber init from log ->" +logDirectory+" debug mode->"+isDebugMode+" exists->"+logDirectory.exists() )
        // Timber.plant adds to its list of trees, so calling init twice plants two trees and
        // writes every message twice.
        Timber.plant(ReleaseTree())
        Timber.tag("CherrySip").i("timber init ->" +logDirectory+" debug mode->"+isDebugMode+" exists->"+logDirectory.exists() )

        cleanupOldLogs()
    }

     /**
      * The directory is not created here; if it does not exist, FileWriter throws and the error is
      * only reported in the catch block.
      */
     fun changeLogFilePath(path:String){
         this.logDirectory = File(path)
     }
    fun setDebugMode(open:Boolean){
        this.isDebugMode = open
    }


    /**
     * 清理过期日志
     */
    private fun cleanupOldLogs() {
        // MAX_LOG_DAYS is a Long, so the product stays a Long: 7 * 86,400,000 = 604,800,000 ms.
        // Any file last modified before that cutoff is deleted, and a null listing deletes
        // nothing.
        val cutoffTime = System.currentTimeMillis() - MAX_LOG_DAYS * 24 * 60 * 60 * 1000
        logDirectory.listFiles()?.forEach { file ->
            if (file.lastModified() < cutoffTime) {
                file.delete()
            }
        }
    }

    /**
     * Priorities outside the six android.util.Log levels become "UNKNOWN".
     */
    private fun getTagPriorityString(priority: Int): String {
        return when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "UNKNOWN"
        }
    }

    /**
     * 异步写入文件
     */
    private fun writeToFile(
        environment: String,
        level: String,
        tag: String,
        message: String,
        t: Throwable?,
        pid: Int = Process.myPid(),
        tid: Int = Process.myTid()
    ) {
        // The pid and tid defaults are evaluated before launch, so they record the caller's
        // thread, not the logging thread.
        logScope.launch {
            try {
                val fileDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // The name is built from the current date, so writes roll over to a new file each
                // day, such as Release-<date>.log.
                val filename = "$environment-${fileDateFormat.format(Date())}.log"
                val file = File(logDirectory, filename)

                val logTimestampFormat =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                // Gives "[timestamp] [LEVEL] [tag] [pid|tid] message", followed by the stack trace
                // when t is set, and always ends with a newline.
                val logMessage = buildString {
                    append("[${logTimestampFormat.format(Date())}]")
                    append(" [$level]")
                    append(" [$tag]")
                    append(" [$pid|$tid]")
                    append(" $message")
                    if (t != null) {
                        append("\n")
                        append(Log.getStackTraceString(t))
                    }
                    append("\n")
                }
                // The line is sent to the bus before the file write, so listeners still get it if
                // the write fails.
                if (isDebugMode && logMessage.isNotEmpty()){
                    CherrySipSDK.logBusSender.emit(logMessage)
                }
                // 写文件
                FileWriter(file, true).use { writer ->
                    writer.append(logMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("CherrySip", "timber write error${e.message}")
            }
        }
    }

    /**
     * Debug 模式：输出到 Logcat + 文件
     */
    private class DebugTree : Timber.DebugTree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            super.log(priority, tag, message, t)
            val levelStr = getTagPriorityString(priority)
            writeToFile("Debug", levelStr, tag ?: "Unknown", message, t)
        }
    }

    /**
     * Release 模式：写文件，调试模式下另输出到 Logcat（Timber.Tree 的 log 会回到这里，不能交给它）
     */
    private class ReleaseTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (isDebugMode) Log.println(priority, tag ?: "Unknown", message)
            val levelStr = getTagPriorityString(priority)
            writeToFile("Release", levelStr, tag ?: "Unknown", message, t)
        }
    }

}
