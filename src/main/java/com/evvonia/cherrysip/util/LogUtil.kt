package com.evvonia.cherrysip.util

import android.util.Log
import timber.log.Timber

object LogUtil {
    var logLevel = LogLevel.INFO

    /**
     * Values 0 to 3 map to OFF through INFO. Any other value, including a negative one, selects
     * DEBUG.
     */
    fun logLevelSet(value: Int) {
        Timber.tag("CherrySip").i("set log level = $value")
        logLevel = when (value) {
            0 -> LogLevel.OFF
            1 -> LogLevel.ERROR
            2 -> LogLevel.WARN
            3 -> LogLevel.INFO
            else -> LogLevel.DEBUG
        }
    }

    /**
     * Writes through android.util.Log directly, so logLevel never filters it.
     */
    fun printCallStack(tag: String = "CallStack", methodCount: Int = 10) {
        val stackTrace = Thread.currentThread().stackTrace
        val relevantTrace = stackTrace
            .drop(3) // 跳过栈追踪自身与 printCallStack() 的帧
            .take(methodCount)
            .joinToString("\n") { element: StackTraceElement ->
                "at ${element.className}.${element.methodName}(${element.fileName}:${element.lineNumber})"
            }
        Log.d(tag, "Call Stack:\n$relevantTrace")
    }

    /**
     * A call is emitted when the current level's value is at least its own. For example, at INFO
     * (3), e, w and i pass while d (4) is dropped.
     */
    fun d(tag: String, msg: String) {
        if (logLevel.value >= LogLevel.DEBUG.value) {
            Timber.tag(tag).d(msg)
        }
    }

    fun i(tag: String, msg: String) {
        if (logLevel.value >= LogLevel.INFO.value) {
            Timber.tag(tag).i(msg)
        }
    }

    fun w(tag: String, msg: String) {
        if (logLevel.value >= LogLevel.WARN.value) {
            Timber.tag(tag).w(msg)
        }
    }

    fun e(tag: String, msg: String) {
        if (logLevel.value >= LogLevel.ERROR.value) {
            Timber.tag(tag).e(msg)
        }
    }

    enum class LogLevel(val value: Int) {
        OFF(0),
        ERROR(1),
        WARN(2),
        INFO(3),
        DEBUG(4)
    }
}
