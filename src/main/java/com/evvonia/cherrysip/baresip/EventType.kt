/*
 * Lists event categories used to tag Event instances by their source.
 */
package com.evvonia.cherrysip.baresip

enum class EventType {
    CALL,
    REGISTER,
    SIP_SERVICE_STARTED,
    SIP_SERVICE_STOPPED,
    NETWORK,
    H323

}
