package com.evvonia.cherrysip.baresip

enum class CherrySipStatus {
    /**Sip service is configured and ready to start*/
    INIT,
    /**Sip service is starting...*/
    STARTING,
    /**Sip service is started and running*/
    STARTED,
    /**Sip service is stopped*/
    STOPPED,
    /**Sip service has meet error when startup*/
    ERROR
}
