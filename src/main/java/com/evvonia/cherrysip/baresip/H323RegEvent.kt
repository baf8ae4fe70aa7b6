/*
 * Pairs a gatekeeper registration outcome with an alias type and its value.
 */
package com.evvonia.cherrysip.baresip

data class H323RegEvent(
        val event: H323GkRegEvent,
        val aliasType: H323AliasType,
        val value: String
)
