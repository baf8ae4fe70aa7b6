package com.evvonia.cherrysip.managers

import com.evvonia.cherrysip.baresip.Call

import kotlinx.coroutines.delay

/**
 * 延迟 200ms 后通过 bfcpVideoEncoder.requestKeyFrame() 请求 BFCP 关键帧。
 */
suspend fun requestBfcpKeyFrame(call: Call) {
    // Cancelling the coroutine during this delay means no key frame is requested.
    delay(200)
    call.bfcpVideoEncoder.requestKeyFrame()
}
