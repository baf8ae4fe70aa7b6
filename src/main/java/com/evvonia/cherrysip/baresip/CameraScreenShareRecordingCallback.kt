/*
 * Feeds captured screen-share audio into the call's native audio mix filter and, once recording
 * stops, sends a baresip command switching the mix send mode to STOP.
 */
package com.evvonia.cherrysip.baresip

import com.evvonia.cherrysip.Api
import com.evvonia.cherrysip.screencapture.ScreenCaptureManager
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logI
import java.nio.ByteBuffer

class CameraScreenShareRecordingCallback(private val call: Call): ScreenCaptureManager.RecordingCallback {
    override fun onRecordingStarted() {
        logI("screen share start")

    }

    override fun onRecordingAudioData(data: ByteBuffer) {
        // A zero pointer means no mix filter is attached, so the buffer is dropped and only a
        // debug line is logged.
        if (call.audioMixFilterPointer != 0L){
            // The length passed is the buffer's remaining bytes, so its position must sit at the
            // first unread sample.
            Api.device_audiodata(call.audioMixFilterPointer, data, data.remaining())
        }else{
            logD("error ???")
        }
    }

    override fun onRecordingStopped(filePath: String) {
        logI("screen share stopped")
        Api.baresip_command("aumix_send_mod ${Call.AudioMixMode.STOP.value}")
    }

    override fun onRecordingError(errorMessage: String) {
        logI("recording error ${errorMessage}")
    }
}
