/*
 * Wraps an H.323 event kind, text and optional payload as an Event.
 */
package com.evvonia.cherrysip.baresip

data class H323Event(
        val h323evt: H323EventType,
        val event: String,
        val eventData: Any? = null
) : Event(EventType.H323)
