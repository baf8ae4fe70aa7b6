/*
 * Holds a duration as hours, minutes and seconds, each defaulting to zero.
 */
package cn.evvonia.cherrycall.utils

data class TimeData (
    val hours: Int = 0,
    val minutes: Int = 0,
    val seconds: Int = 0
)
