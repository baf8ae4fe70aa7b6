package com.evvonia.cherrysip.managers

import com.evvonia.cherrysip.baresip.Call
import com.evvonia.cherrysip.baresip.CallEvent
import com.evvonia.cherrysip.baresip.CallEventType
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.util.logD

internal suspend fun emitCallEvent(
    callEventType: CallEventType,
    ua: UserAgent,
    call: Call?,
    evt: String?,
    evtData: Any?
) {
    val event = CallEvent(callEventType, ua, call, evt, evtData)
    // The call is updated before the event reaches collectors, and a null call skips this step.
    call?.onCallStateChanged(callEventType)
    logD("callEventEmit callStatus: ${call?.status}")
    CherrySipManager._eventFlow.emit(event)
}
