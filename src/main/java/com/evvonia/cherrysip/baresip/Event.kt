/*
 * Base for app events, carrying an EventType and a creation timestamp in milliseconds.
 */
package com.evvonia.cherrysip.baresip

open class Event(
    val type: EventType,
    open val timeStamp: Long = System.currentTimeMillis()
)
