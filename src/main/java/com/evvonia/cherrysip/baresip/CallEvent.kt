/*
 * Describes one call event tagged EventType.CALL, timestamped at construction unless one is given.
 */
package com.evvonia.cherrysip.baresip

data class CallEvent (
    val cevt: CallEventType,
    val ua: UserAgent,
    val call: Call?,
    val event: String,
    val eventData: Any?=null,
    override val timeStamp: Long = System.currentTimeMillis()

) : Event(EventType.CALL)
