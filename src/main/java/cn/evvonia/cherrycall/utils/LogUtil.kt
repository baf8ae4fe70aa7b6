/*
 * Filters Android log calls by a shared, mutable level: each method prints only when logLevel's
 * value is at least its own level's value, so OFF prints nothing.
 */
package cn.evvonia.cherrycall.utils

import android.util.Log

object LogUtil {
    var logLevel: LogLevel = LogLevel.INFO
    /**
     * This is the default tag for the String logging extensions, while these methods take the tag
     * explicitly.
     */
    val logTag = "cherrycall-log"
    /**
     * Numbers 0 to 3 map directly, and any other value, including negatives such as -1, selects
     * DEBUG and prints everything.
     */
    fun logLevelSet(value: Int) {
        logLevel = when (value) {
            0 -> LogLevel.OFF
            1 -> LogLevel.ERROR
            2 -> LogLevel.WARN
            3 -> LogLevel.INFO
            else -> LogLevel.DEBUG
        }
    }

    fun d(tag: String, msg: String) {
        if (logLevel.value >= LogLevel.DEBUG.value) {
            Log.d(tag, msg)
        }
    }

    fun i(tag: String, msg: String) {
        if (logLevel.value >= LogLevel.INFO.value) {
            Log.i(tag, msg)
        }
    }

    fun w(tag: String, msg: String) {
        if (logLevel.value >= LogLevel.WARN.value) {
            Log.w(tag, msg)
        }
    }

    fun e(tag: String, msg: String) {
        if (logLevel.value >= LogLevel.ERROR.value) {
            Log.e(tag, msg)
        }
    }

    /**
     * Order follows value, by severity: at the default INFO level, e(), w() and i() print and d()
     * is dropped.
     */
    enum class LogLevel(val value: Int) {
        OFF(0),
        ERROR(1),
        WARN(2),
        INFO(3),
        DEBUG(4)
    }
}
