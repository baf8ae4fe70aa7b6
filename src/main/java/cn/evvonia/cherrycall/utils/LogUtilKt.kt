@file:JvmName("LogUtilKt")

package cn.evvonia.cherrycall.utils

import android.util.Log

/**
 * These use the same thresholds as LogUtil, so INFO also prints logW. The receiver string is the
 * message, and the tag defaults to logTag.
 */
fun String.logD(tag: String = LogUtil.logTag) {
    if (LogUtil.logLevel.value >= LogUtil.LogLevel.DEBUG.value) {
        Log.d(tag, this)
    }
}

fun String.logI(tag: String = LogUtil.logTag) {
    if (LogUtil.logLevel.value >= LogUtil.LogLevel.INFO.value) {
        Log.i(tag, this)
    }
}

fun String.logW(tag: String = LogUtil.logTag) {
    if (LogUtil.logLevel.value >= LogUtil.LogLevel.WARN.value) {
        Log.w(tag, this)
    }
}

fun String.logE(tag: String = LogUtil.logTag) {
    if (LogUtil.logLevel.value >= LogUtil.LogLevel.ERROR.value) {
        Log.e(tag, this)
    }
}

@JvmName("logDOf")
fun logD(msg: String, tag: String = LogUtil.logTag) = msg.logD(tag)

@JvmName("logIOf")
fun logI(msg: String, tag: String = LogUtil.logTag) = msg.logI(tag)

@JvmName("logWOf")
fun logW(msg: String, tag: String = LogUtil.logTag) = msg.logW(tag)

@JvmName("logEOf")
fun logE(msg: String, tag: String = LogUtil.logTag) = msg.logE(tag)
