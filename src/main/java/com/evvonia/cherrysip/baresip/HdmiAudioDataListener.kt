/*
 * Forwards PCM audio captured from HDMI input into the call's native audio mix filter while that
 * filter exists; start and error events are only logged.
 */
package com.evvonia.cherrysip.baresip

import com.evvonia.cherrysip.Api
import com.evvonia.cherrysip.media.HdmiAudioCapturer
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logE
import java.nio.ByteBuffer

class HdmiAudioDataListener(private val call: Call):
    HdmiAudioCapturer.AudioDataListener {
    override fun onAudioRecordStarted() {
        logD("hdmi in audio record started!")
    }

    override fun onPcmDataAvailable(data: ByteBuffer, size: Int) {
        // Here the caller supplies the size explicitly, and buffers that arrive while the pointer
        // is still 0 are dropped without any log line.
        if (call.audioMixFilterPointer != 0L) {
            Api.device_audiodata(call.audioMixFilterPointer, data, size)
        }
    }

    override fun onError(message: String) {
        logE("Hdmi in audio open error ${message}")
    }
}
