/*
 * Lists coarse call status values, from incoming or outgoing through disconnected.
 */
package com.evvonia.cherrysip.baresip

enum class CallStatus {
    INCOMING,
    OUTGOING,
    ANSWERED,
    CONNECTED,
    TRANSFERRING,
    DISCONNECTED,
    UNKNOWN,
}
