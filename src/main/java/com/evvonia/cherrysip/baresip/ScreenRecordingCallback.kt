/*
 * Wraps another recording callback and delegates to it every method except stop and audio data; on
 * stop it runs the wrapped handler first, then sends two baresip commands setting the feed modes
 * to 0.
 */
package com.evvonia.cherrysip.baresip

import com.evvonia.cherrysip.Api
import com.evvonia.cherrysip.screencapture.ScreenCaptureManager
import java.nio.ByteBuffer

class ScreenRecordingCallback(private val callback: ScreenCaptureManager.RecordingCallback,private val call: Call): ScreenCaptureManager.RecordingCallback by callback {
    override fun onRecordingStopped(filePath: String) {
        callback.onRecordingStopped(filePath)
        Api.baresip_command("aumix_feed_mod 0")
        Api.baresip_command("aumix_decode_feed_mod 0")
    }

    /**
     * Audio goes to the call's mix filter and is not passed on to the wrapped callback.
     */
    override fun onRecordingAudioData(data: ByteBuffer) {
        if (call.audioMixFilterPointer != 0L){
            Api.device_audiodata(call.audioMixFilterPointer, data, data.remaining())
        }
    }
}
