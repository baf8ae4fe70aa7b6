package com.evvonia.cherrysip.managers

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Call audio on Android's AudioManager: focus, speakerphone and call volume.
 */
object CSAudioManager {
    lateinit var audioManager: AudioManager
        private set
    /** The preferred speakerphone state, applied to incoming calls. */
    var speakerPhone = false
    private var focusRequest: AudioFocusRequest? = null

    fun initManager(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun destroy() {
        abandonAudioFocus()
    }

    fun requestAudioFocus(): Boolean {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        val granted = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) focusRequest = request
        return granted
    }

    fun abandonAudioFocus() {
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    @Suppress("DEPRECATION")
    fun isSpeakerPhoneOn(am: AudioManager): Boolean = am.isSpeakerphoneOn

    fun setSpeakerPhoneEnable(enable: Boolean) {
        speakerPhone = enable
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = enable
    }

    fun toggleSpeakerPhone() {
        setSpeakerPhoneEnable(!isSpeakerPhoneOn(audioManager))
    }

    /**
     * Sets the call volume to percent (1..100) of its maximum; 0 or less leaves it unchanged.
     */
    fun setAudioGainPercent(percent: Int) {
        if (percent <= 0) return
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max * percent.coerceAtMost(100) / 100, 0)
    }
}
