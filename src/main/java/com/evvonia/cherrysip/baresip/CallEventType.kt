package com.evvonia.cherrysip.baresip

enum class CallEventType {
    CALL_INVITE_INCOMING,
    CALL_INCOMING,
    CALL_INCOMING_FROM_OUT,
    CALL_OUTGOING,
    CALL_PROGRESS,
    CALL_CONNECTED,
    CALL_DISCONNECTED,
    CALL_REMOTE_SDP,
    CALL_HOLD,
    CALL_RESUME,
    CALL_TRANSFER,
    CALL_REJECTED,
    CALL_HANGUP,
    CALL_MESSAGE,
    CALL_DTMF,
    CALL_REPLACED,
    /**
     * CALL_BFCP_PENDING through CALL_BFCP_UNKNOWN describe BFCP floor states of a screen share
     * request, kept together here.
     */
    CALL_BFCP_PENDING,
    /**call request bfcp screen share is accepted*/
    CALL_BFCP_ACCEPTED,
    /**call request bfcp screen share is granted*/
    CALL_BFCP_GRANTED,
    /**screen share call is stopped*/
    CALL_BFCP_RELEASED,
    /**call request bfcp screen share is denied*/
    CALL_BFCP_DENIED,
    CALL_BFCP_REVOKED,
    CALL_BFCP_CANCELLED,
    CALL_BFCP_UNKNOWN,
    CALL_RINGING,

    CALL_ERROR,
}
