/*
 * Carries one H.323 call event, its remote peer and optional payload.
 */
package com.evvonia.cherrysip.baresip

data class H323CallEvent(
        val callToken: String,
        val event: String,
        val remoteName: String,
        val remoteIp: String,
        val eventData: Any? = null
)
