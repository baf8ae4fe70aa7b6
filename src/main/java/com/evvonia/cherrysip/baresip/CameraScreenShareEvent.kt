/*
 * Bridges screen-share source events to the ScreenCaptureManager: on start it begins capture into
 * the given surface, with audio settings taken from the call, and on stop it ends sharing.
 */
package com.evvonia.cherrysip.baresip

import android.media.AudioFormat
import android.view.Surface
import com.evvonia.cherrysip.screencapture.CallScreenShareEvent
import com.evvonia.cherrysip.screencapture.ScreenCaptureManager

class CameraScreenShareEvent(private val capMgr: ScreenCaptureManager, private val call: Call): CallScreenShareEvent {
    override fun onScreenShareSourceStart(surface: Surface) {
        // A channel count of 1 selects mono input; any other value, such as 0 or 6, selects
        // stereo.
        capMgr.startScreenshare(ScreenCaptureManager.RecordingConfig(audiofmt = AudioFormat.Builder().setSampleRate(call.audioSourceSamplerate).setChannelMask(if (call.audioSourceChannel == 1) AudioFormat.CHANNEL_IN_MONO else  AudioFormat.CHANNEL_IN_STEREO).setEncoding(call.audioFmt).build()), surface, CameraScreenShareRecordingCallback(call))
    }

    override fun onScreenShareSourceStop() {
        capMgr.stopSharing()
    }
}
