/*
 * Lists the H.323 event kinds: one registration message and six call-state changes.
 */
package com.evvonia.cherrysip.baresip

enum class H323EventType {
    H323_REG_MSG,
    H323_CALL_CREATED,
    H323_CALL_INCOMING,
    H323_CALL_RINGING,
    H323_CALL_OUTGOING,
    H323_CALL_CONNECTED,
    H323_CALL_DISCONNECTED,
}
