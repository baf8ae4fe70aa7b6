/*
 * Wraps a user-agent event kind, an optional user agent and its text, always under
 * EventType.REGISTER.
 */
package com.evvonia.cherrysip.baresip

data class UserAgentEvent (val revt: UaEventType, val ua : UserAgent?, val event : String): Event(EventType.REGISTER) {


}
