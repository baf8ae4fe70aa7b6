/*
 * Describes one call's remote party, elapsed duration, status and meeting details as a single
 * value.
 */
package cn.evvonia.cherrycall.ui.dial

import cn.evvonia.cherrycall.utils.TimeData

/**
 * Defaults describe an idle video call with empty strings; the var fields can change in place
 * without copy().
 */
data class CallState(
    val remoteParty: String = "",
    val duration: TimeData = TimeData(),
    val status: CallStatus = CallStatus.IDLE,
    val isVideoCall: Boolean = true,
    var isMeetingCall: Boolean = false,
    var moderator:String = "",
    var callIp:String = "",
    var inviter:String = "",
    var isLocalCall:Boolean = false,
    val remoteNumber: String = "",
    val time: Long = 0,
    val message: String = "",
    var fromNotification: Boolean = false
)
