/*
 * Small call helpers: clock-style duration text and logged unregistration of a SIP user agent.
 */
package cn.evvonia.cherrycall.utils

import com.evvonia.cherrysip.baresip.UserAgent

/**
 * Each field is zero-padded to two digits, e.g. 1h 5m 9s gives 01:05:09.
 */
fun TimeData.formatStringTime(): String =
    String.format("%02d:%02d:%02d", this.hours, this.minutes, this.seconds)

fun UserAgent.unregisterUa() {
    logD("ua ->${this.account.aor} unregister")
    this.unregister()
}
