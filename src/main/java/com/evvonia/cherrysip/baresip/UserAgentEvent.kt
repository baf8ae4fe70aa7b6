package com.evvonia.cherrysip.baresip

data class UserAgentEvent (val revt: UaEventType, val uap : UserAgent?, val event : String): Event(EventType.REGISTER) {


}
