/*
 * Formats a millisecond timestamp with the given pattern in the device's default locale.
 */
package cn.evvonia.cherrycall.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtil {
    fun timeStamp2Date(time: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))
}
