package com.evvonia.cherrysip.managers

import com.evvonia.cherrysip.baresip.UaEventType
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.baresip.UserAgentEvent

// Emits a user agent registration event to the shared event flow
internal suspend fun emitRegEvent(regEventType: UaEventType, uap: UserAgent, evt: String) =
    CherrySipManager._eventFlow.emit(UserAgentEvent(regEventType, uap, evt))
