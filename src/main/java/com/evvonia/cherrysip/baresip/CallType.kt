package com.evvonia.cherrysip.baresip

enum class CallType {
    /**A regular audio only sip call*/
    Audio,
    /**A call with video*/
    Video,
}
