// Stand-in for LogX (com.github.jenly1314:logx), which is not served: only the static calls camera-scan
// and zxing-lite make (d, w, e), handed on to android.util.Log under the tag "LogX".
package com.king.logx

import android.util.Log

object LogX {
    private const val TAG = "LogX"

    private fun format(msg: String?, args: Array<out Any?>): String =
        if (msg == null) "" else if (args.isEmpty()) msg else String.format(msg, *args)

    @JvmStatic
    fun d(msg: String?, vararg args: Any?) {
        Log.d(TAG, format(msg, args))
    }

    @JvmStatic
    fun w(t: Throwable?) {
        Log.w(TAG, t)
    }

    @JvmStatic
    fun e(t: Throwable?) {
        Log.e(TAG, t?.message, t)
    }

    @JvmStatic
    fun e(t: Throwable?, msg: String?, vararg args: Any?) {
        Log.e(TAG, format(msg, args), t)
    }
}
