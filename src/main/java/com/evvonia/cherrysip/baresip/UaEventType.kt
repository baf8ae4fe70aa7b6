package com.evvonia.cherrysip.baresip

/**
 * UaEventType
 * Represents the various `User Agent` events.
 *
 */
enum class UaEventType {

    /**
     * NONE is a no-event value, separate from every registration state.
     */
    NONE,

    UA_CREATED,

    UA_CREATE_FAILED,

    UNREGISTERED,

    UNREGISTRING,

    REGISTERED,

    REGISTERING,

    REGISTER_FAILED,

    REGISTER_TIMEOUT,

    REGISTER_REJECTED,

}
