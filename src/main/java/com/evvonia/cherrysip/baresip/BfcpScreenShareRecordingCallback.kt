/*
 * Receives screen-recording lifecycle callbacks and logs start, stop and error events; the audio
 * data callback has an empty body, so buffers passed to it are not forwarded anywhere.
 */
package com.evvonia.cherrysip.baresip

import com.evvonia.cherrysip.screencapture.ScreenCaptureManager
import com.evvonia.cherrysip.util.logE
import com.evvonia.cherrysip.util.logI
import java.nio.ByteBuffer

class BfcpScreenShareRecordingCallback: ScreenCaptureManager.RecordingCallback {
    override fun onRecordingStarted() {
        logI("Recording Started!!")
    }

    override fun onRecordingAudioData(data: ByteBuffer) {
    }

    /**
     * The file path argument is not used; only a fixed message is logged.
     */
    override fun onRecordingStopped(filePath: String) {
        logI("Recording Stopped!!!!!")
    }

    override fun onRecordingError(errorMessage: String) {
        logE("recordingError :${errorMessage}")
    }
}
