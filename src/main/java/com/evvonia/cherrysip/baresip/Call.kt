/*
 * Wraps one native baresip call handle, callp, together with the Android media work around it. SIP
 * control goes through Api, and every guarded method turns into a no-op once callp is 0. Camera,
 * screen or static-image frames are encoded by MediaCodec encoders and pushed to native video
 * sources by pointer, while native decoders are bound to TextureView surfaces. A second BFCP
 * presentation channel has its own config, encoder, decoder, pointers and floor-request state. For
 * recording, native PCM flows through a bounded channel and pooled buffers into two ring buffers,
 * and a coroutine mixes fixed slices of them into the muxer.
 */
package com.evvonia.cherrysip.baresip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evvonia.cherrysip.Api
import com.evvonia.cherrysip.Api.BfcpReqstat
import com.evvonia.cherrysip.CherrySipSDK
import com.evvonia.cherrysip.codec.CallStats
import com.evvonia.cherrysip.codec.MediaCodecVideoDecoder
import com.evvonia.cherrysip.codec.MediaCodecVideoEncoder
import com.evvonia.cherrysip.codec.StaticImageSurfaceEncoder
import com.evvonia.cherrysip.codec.VideoConfig
import com.evvonia.cherrysip.managers.CSCameraManager
import com.evvonia.cherrysip.managers.CherrySipManager
import com.evvonia.cherrysip.media.AudioSourceConfig
import com.evvonia.cherrysip.media.CoroutineOverwriteRingBuffer
import com.evvonia.cherrysip.media.HdmiAudioCapturer
import com.evvonia.cherrysip.others.AudioParams
import com.evvonia.cherrysip.others.DecoderInfo
import com.evvonia.cherrysip.others.EncoderInfo
import com.evvonia.cherrysip.screencapture.CallScreenShareEvent
import com.evvonia.cherrysip.screencapture.ScreenCaptureManager
import com.evvonia.cherrysip.util.LogUtil
import com.evvonia.cherrysip.util.Utils
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logE
import com.evvonia.cherrysip.util.logI
import com.evvonia.cherrysip.util.logW
import java.nio.ByteBuffer
import java.util.GregorianCalendar
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * One instance per native call, registered in CherrySipManager.calls by add(). As a lifecycle
 * observer it only acts on resume, when it reopens the camera. As an AudioPlaybackDataCallback it
 * forwards captured playback PCM to the native audio source.
 */
class Call(callp: Long, val ua: UserAgent, val peerUri: String, val dir: String, status: CallStatus):
    ScreenCaptureManager.AudioPlaybackDataCallback, DefaultLifecycleObserver {

    /**
     * Passed to cameraManager.startImageAnalysis by startResourceWork, so the camera path knows
     * whether a local preview view exists.
     */
    val hasPreview: Boolean
        get() {
            return vidcfg.previewView != null
        }

    /**
     * True only when the "screenShare" parameter is exactly "true". cameraToScreenShare sets that
     * parameter and screenShareToCamera removes it. The flag decides whether startEncoder and
     * stopEncoder notify screenShareEvent, and whether pause and resume toggle the black screen.
     */
    val screenShare: Boolean
        get() {
            return if (callParams.containsKey("screenShare")) {
                val screenShare: String = callParams["screenShare"]!!
                screenShare == "true"
            } else {
                false
            }
        }

    /**
     * Read once the call is connected; when true, onCallStateChanged switches the call's audio
     * source to the "andmpsource" module.
     */
    private val screenShareAudio: Boolean
        get() {
            return if (callParams.containsKey("screenShareAudio")) {
                val screenShareAudio: String = callParams["screenShareAudio"]!!
                screenShareAudio == "true"
            } else {
                false
            }
        }

    /**
     * "on" gives true and "off" gives false; a missing key or any other text, for example "yes",
     * also gives true.
     */
    val micEnableOnStart: Boolean
        get() {
            if (callParams.containsKey("micEnableOnStart")) {
                val flag: String = callParams["micEnableOnStart"]!!
                if (flag == "on") {
                    return true
                }
                if (flag == "off") {
                    return false
                }
            }
            return true
        }

    /**
     * Same parsing as micEnableOnStart. enableVideo uses it to choose video direction 3 when true
     * or 1 when false.
     */
    val cameraEnableOnStart: Boolean
        get() {
            if (callParams.containsKey("cameraEnableOnStart")) {
                val flag: String = callParams["cameraEnableOnStart"]!!
                if (flag == "on") {
                    return true
                }
                if (flag == "off") {
                    return false
                }
            }
            return true
        }

    val screenRecording get() = false

    /**
     * The numeric value is what goes into the "aumix_send_mod" command, both from the audioMixMode
     * setter and from the teardown and screen-share paths.
     */
    enum class AudioMixMode(val value: Int) {
        STOP(0),
        MIC_ONLY(1),
        DEVICE_ONLY(2),
        MIX(3),
    }

    /**
     * Tracks who currently holds the BFCP floor. The owner "none" means free, which is the only
     * case where bfcpCanRequest returns true.
     */
    data class BfcpOwner(
        var owner: String = "",
        var reqState: BfcpReqstat = BfcpReqstat.PENDING,
    )

    /**
     * Every lookup below scans CherrySipManager.calls in order and returns null when nothing
     * matches. Pointers that have been reset to 0 therefore stop matching.
     */
    companion object {
        val CALLPARAM_VIDEO_CODEC: String = "videoCodec";
        val CALLPARAM_VIDEO_BITRATE: String = "bitRate";
        val CALLPARAM_VIDEO_FRAMERATE: String = "frameRate";
        val CALLPARAM_VIDEO_KEYFRAME_INTERVAL: String = "keyFrameInterval";
        private const val PCM_BUFFER_POOL_SIZE = 60 // 池中PCM buffer的数量
        private const val PCM_BUFFER_CAPACITY = 8192 // 每个PCM buffer的容量
        fun accept(uap: Long, msgp: Long) {
            Api.ua_accept(uap, msgp)
        }

        fun calls(): List<Call> {
            return CherrySipManager.calls
        }

        /**
         * Snapshot of the live call handles, passed to the native lookups so they can only answer
         * with a handle this list knows.
         */
        fun callps(): LongArray {
            return CherrySipManager.calls.map { it.callp }.toLongArray()
        }

        fun ofCallp(callp: Long): Call? {
            for (c in CherrySipManager.calls) {
                if (c.callp == callp)
                    return c
            }
            return null
        }

        fun ofDecoderPointer(ptr:Long): Call? {
            for (c in CherrySipManager.calls) {
                if (c.decoderPointer == ptr) return c
            }
            return null
        }

        fun ofAudioFilterDecPointer(ptr:Long): Call? {
            for (c in CherrySipManager.calls) {
                if (c.audioFilterDecPointer == ptr) return c
            }
            return null
        }

        /**
         * The native side picks, among callps(), the call owning the video object. A result of 0
         * means no match and is logged before returning null.
         */
        fun ofVideo(vidp: Long): Call? {
            val callp = Api.get_call_by_video(vidp, callps())
            if (callp == 0L) {
                logE("not find call by video callp=${callp.toULong().toString(16)}")
                return null
            }
            return ofCallp(callp)
        }

        /**
         * The first successful lookup for an audio pointer is cached in audioCallHash, so later
         * lookups for the same pointer skip the native search. A failed lookup is not cached.
         */
        fun ofAudio(ap: Long): Call? {
            val call = CherrySipManager.audioCallHash[ap]
            if (call != null) return call
            val callp = Api.get_call_by_audio(ap, callps())
            if (callp == 0L) {
                logE("not find call by audio")
                return null
            }
            val ecall = ofCallp(callp)
            if (ecall != null) {
                CherrySipManager.audioCallHash[ap] = ecall
            }
            return ecall
        }

        /**
         * Matches both the main and the BFCP video source pointer, so encoded-frame callbacks for
         * either channel resolve to the same call.
         */
        fun ofVideoSrcPointer(ptr:Long): Call? {
            for (c in CherrySipManager.calls) {
                if (c.andvidsrcPointer == ptr ||
                    c.bfcpAndvidsrcPointer== ptr) {
                    return c
                }
            }
            return null
        }

        fun ofCodecPointer(ptr:Long): Call? {
            for (c in CherrySipManager.calls) {
                if (c.encoderPointer== ptr ||
                    c.decoderPointer== ptr ||
                    c.bfcpDecoderPointer == ptr
                    ) {
                    return c
                }
            }
            return null
        }

        /**
         * add() inserts new calls at index 0, so walking the list reversed starts from the oldest
         * call. The oldest call with the given status wins.
         */
        fun call(status: CallStatus): Call? {
            for (c in CherrySipManager.calls.reversed()) {
                if (c.status == status) return c
            }
            return null
        }

        fun inCall(): Boolean {
            return CherrySipManager.calls.isNotEmpty()
        }
    }

    enum class VideoCodec {
        H264, H265,
    }

    /**
     * Assigning DISCONNECTED also zeroes callp through its private setter. From then on peername,
     * hangup, hold and the other guarded methods return their empty defaults without touching
     * native code.
     */
    var status: CallStatus = status
        set(value) {
            field = value
            if (value == CallStatus.DISCONNECTED) {
                callp = 0
            }
        }
    /**
     * The setter keeps callpAddr in step with later changes of callp as a hex string, for example 0
     * gives "0x0".
     */
    var callp: Long = callp
        private set(value) {
            field = value
            callpAddr = "0x" + value.toULong().toString(16)
        }
    /**
     * Each non-null message has remove() called on it as soon as it is stored; null is stored
     * without any call.
     */
    var sipMsg: SipMsg? = null
        set(value) {
            field = value
            value?.remove()
        }
    // The constructor's callp is not passed through the setter above, so it is formatted here.
    var callpAddr: String = "0x" + callp.toULong().toString(16)
        private set
    var startTime: GregorianCalendar? = null
    /**
     * Filled by handleUndecodedVideoData with fresh direct copies that are flipped and ready to
     * read.
     */
    var pps:ByteBuffer? = null
    var sps:ByteBuffer? = null
    var closeReason: String = ""
    var rejected = false
    var missed = false
    var dumpFiles = arrayOf("", "")
    var staticBitmap: Bitmap? = null
    /**
     * Remembered camera resolution. screenShareToCamera and switchCamera copy it back into vidcfg,
     * while audioToVideo and setLowResolution replace it. Both configs below start from its
     * initial 1280x720.
     */
    var resolution: Size = Size(1280, 720)
    /**
     * Last directions requested through setMediaDirection or disableLocalVideoStream.
     * localVideoDisabled reads videoDir, so this cache is what the UI query sees, not the
     * negotiated state.
     */
    var audioDir: Int = 3
    var videoDir: Int = 0
    var vidcfg: VideoConfig = VideoConfig(resolution.width, resolution.height)
    var bfcpVidCfg: VideoConfig = VideoConfig(resolution.width, resolution.height)
    /**
     * The rename is needed because the generated setter for this property and setCallParams(Map)
     * would otherwise share one JVM signature.
     */
    @set:JvmName("replaceCallParams")
    var callParams = mutableMapOf<String, String>()
    /**
     * Keys from each bfcpStart call are merged in and kept for later starts. startBfcpEncoder
     * reads its frame rate, bit rate and key frame overrides from here.
     */
    private val bfcpParams = mutableMapOf<String, String>()
    var cameraManager: CSCameraManager = CSCameraManager(this)
    /**
     * Encoded main-channel packets are dropped while this is 0. destroyResource zeroes it first,
     * so packets still leaving the encoder during teardown go nowhere.
     */
    var andvidsrcPointer: Long = 0L
    /**
     * Set by startDecoder and cleared by stopDecoder. The TextureView listener checks it, so a
     * late surface callback after a stop does nothing.
     */
    var decoderPointer: Long = 0L
    var encoderPointer: Long = 0L
    var isAudioToVideo = false
    val videoEncoder: MediaCodecVideoEncoder = MediaCodecVideoEncoder("main_video_encoder")
    val videoDecoder: MediaCodecVideoDecoder = MediaCodecVideoDecoder()
    var bfcpUserId: Int = 0

    //bfcp receivers pointers
    var bfcpAndvidsrcPointer: Long = 0L
    var bfcpEncoderPointer:Long = 0L

    var bfcpDecoderPointer: Long = 0
      set(value) {
        field = value
        logD("bfcpDecoderPointer = $value")
      }

    /**
     * The current source of shared frames. Encoders hand it their input surface through
     * onScreenShareSourceStart, and the stop paths call onScreenShareSourceStop before replacing
     * it or setting it to null.
     */
    var screenShareEvent: CallScreenShareEvent? = null
    val bfcpVideoEncoder = MediaCodecVideoEncoder("bfcp_video_encoder")
    val bfcpVideoDecoder = MediaCodecVideoDecoder()
    /**
     * Moving to START while needFloorRequest is set clears the flag first and then requests the
     * floor, so a connect started by bfcpStart leads to exactly one request.
     */
    var bfcpState: BfCPState = BfCPState.STOP
      set(value) {
        field = value
        if (value == BfCPState.START && needFloorRequest) {
          needFloorRequest = false
          bfcpRequestFloor()
        }
      }
    var bfcpReqState: Api.BfcpReqstat = Api.BfcpReqstat.RELEASED
    /**
     * Set by bfcpStart when BFCP is not yet connected. It is cleared by the bfcpState setter on
     * START or by bfcpConnect, which connects without requesting the floor.
     */
    private var needFloorRequest: Boolean = false

    var onHold: Boolean = false
    var held: Boolean = false
    /**
     * Native audio source that onData feeds with playback PCM.
     */
    var audioSourcePointer: Long = 0
    var muxerAudioJob: Job? = null
    var receiverJob:Job? = null
    var audioMixFilterPointer: Long = 0
    var audioFilterDecPointer: Long = 0
    /**
     * Created by setAudioMixParams and setAudioInParams. While either one is null, the receiver
     * skips writing to it and the muxer reads 0 bytes from it, which becomes silence.
     */
    var audioInRingBuffer: CoroutineOverwriteRingBuffer? = null
    var audioMixRingBuffer: CoroutineOverwriteRingBuffer? = null
    var audioInSampleRate: Int = 8000
    var audioInChannel: Int = 1
    /**
     * Holds at most 50 pending packets. handleAudioMixData uses trySend, so the native audio
     * thread never waits on it and extra packets are dropped instead.
     */
    private val audioDataChannel = Channel<Pair<ByteBuffer,Long>>(50)

    /**
     * The property initializer does not run this setter, so vidcfg.mimeType keeps VideoConfig's
     * own value until the first assignment.
     */
    var encoderVideoCodec: VideoCodec = VideoCodec.H264
        set(value) {
            field = value
            if (value == VideoCodec.H265) {
                this.vidcfg.mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC
            } else {
                this.vidcfg.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
            }
        }

    var bfcpEncoderVideoCodec: VideoCodec = VideoCodec.H264
        set(value) {
            field = value
            if (value == VideoCodec.H265) {
                this.bfcpVidCfg.mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC
            } else {
                this.bfcpVidCfg.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
            }
        }

    /**
     * Sample rate and channel count of the recorded audio. They shape the AudioFormat, the size of
     * each mixed muxer slice, the PTS math and the HDMI capture settings.
     */
    var audioSourceSamplerate: Int = 8000
    var audioSourceChannel: Int = 1
    var audioFmt: Int = AudioFormat.ENCODING_PCM_16BIT
    var audioParams = AudioParams(8000, 1, Api.AudioFormat.AUFMT_RAW)
    /**
     * Reusable direct buffers that carry PCM from the native callback to receiverJob. They are
     * taken in handleAudioMixData and offered back after the ring-buffer write or after a failed
     * send.
     */
    private val pcmBufferPool: LinkedBlockingQueue<ByteBuffer> = LinkedBlockingQueue()
    private var staticImageEncoder: StaticImageSurfaceEncoder? = null
    private var bfcpStaticImageEncoder: StaticImageSurfaceEncoder? = null
    var audioStreamConfig: AudioSourceConfig? = null
    /**
     * Used only for the delayed key frame requests in startBfcpEncoder. The other background work
     * starts its own CoroutineScope each time.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Placed after pcmBufferPool is declared, so the queue already exists when the pool is filled.
     */
    init {
        initializePcmBufferPool()
    }

    var bfcpReqOwner = BfcpOwner("none", BfcpReqstat.PENDING)
    /**
     * Every assignment pushes the new mode to the native mixer. The initial MIX value is not sent,
     * because initializers bypass the setter.
     */
    var audioMixMode: AudioMixMode = AudioMixMode.MIX
      set(mode) {
        field = mode
        logD("set mix mode = $mode")
        Api.baresip_command("aumix_send_mod ${mode.value}")
      }

    val hdmiAudioCapture = HdmiAudioCapturer(CherrySipSDK.applicationContext)

    /**
     * Pre-allocates 60 buffers of 8192 bytes each, which comes to 491,520 bytes of direct memory
     * per call.
     */
    private fun initializePcmBufferPool() {
        pcmBufferPool.clear()
        // Pre-fill the pool with a number of PCM buffers
        for (i in 0 until PCM_BUFFER_POOL_SIZE) {
            pcmBufferPool.offer(ByteBuffer.allocateDirect(PCM_BUFFER_CAPACITY))
        }
        logD("PCM buffer pool initialized with ${pcmBufferPool.size} buffers.")
    }
    
    /**
     * Chooses the outgoing video source. With no video nothing starts. For screen share,
     * startEncoder itself starts the capture. Otherwise either a static image is sent, or the
     * encoder gets a persistent input surface and camera analysis begins.
     */
    fun startResourceWork() {
        logD("statResourceWork")
        if (hasVideo()) {
            if (!screenShare) {
                // The static image is used only when the "staticImgVideo" parameter is non-empty
                // and staticBitmap is set; if either is missing, the camera path runs.
                if (getCallParam("staticImgVideo").isNotEmpty()) {
                    staticBitmap?.let {
                        sendStaticImageVideo(it)
                        return
                    }
                }
                startEncoder(MediaCodecVideoEncoder.createPersistentInputSurface())
                cameraManager.startImageAnalysis(hasPreview)
                return
            }
            startEncoder()
            return
        }
        logD("call not have video")
    }

    /**
     * The ring buffer holds half a second of 16-bit PCM. For example, 48000 Hz stereo gives
     * 48000*500/1000*2*2 = 192,000 bytes, and 8000 Hz mono gives 8,000 bytes.
     */
    fun setAudioMixParams(stp: Long, sampleRate: Int, channel: Int) {
      logI("audio mix params stp=$stp sampleRate=$sampleRate, channel=$channel")
      audioMixFilterPointer = stp
      audioMixRingBuffer = CoroutineOverwriteRingBuffer(sampleRate * 500 / 1000 * channel * 2)
    }

    /**
     * Same half-second sizing as the mix buffer, applied to the incoming-audio ring buffer that
     * the recording mixer reads as its second source.
     */
    fun setAudioInParams(sampleRate: Int, channel: Int) {
      audioInSampleRate = sampleRate
      audioInChannel = channel
      val bufSize = sampleRate * 500 / 1000 * channel * 2
      audioInRingBuffer = CoroutineOverwriteRingBuffer(bufSize)
    }

    /**
     * Teardown runs in two stages. Pointers, screen share, recording, BFCP, the static encoder and
     * the native mixer feeds are shut down at once. The encoder buffer-index channel is then
     * cancelled, and only 200 ms later are the decoders, encoders, camera and views released.
     * onDestroy runs last, on Dispatchers.Default.
     */
    fun destroyResource(onDestroy: () -> Unit = {}) {
        andvidsrcPointer = 0L
        screenShareEvent?.onScreenShareSourceStop()
        screenShareEvent = null
        stopScreenRecording()
        bfcpStop()
        staticImageEncoder?.stop()
        audioMixFilterPointer = 0L
        muxerAudioJob?.cancel()
        muxerAudioJob = null
        receiverJob?.cancel()
        receiverJob = null
        // Turns off the mixer feeds that startScreenRecording turned on, and sets the send mode to
        // STOP without going through the audioMixMode setter, so the field keeps its old value.
        Api.baresip_command("aumix_feed_mod 0")
        Api.baresip_command("aumix_send_mod ${AudioMixMode.STOP.value}")
        Api.baresip_command("aumix_decode_feed_mod 0")
        CoroutineScope(Dispatchers.Default).launch {
          videoEncoder?.chnBufIdx?.cancel()
          videoEncoder.chnBufIdx = null
          delay(200)
          stopDecoder()
          stopEncoder()
          cameraManager.closeCamera()
          cameraManager.closeHdmiResource()
          vidcfg.textureViews = mutableListOf()
          vidcfg.previewView = null
          bfcpVidCfg.textureViews = mutableListOf()
          onDestroy()
        }
    }

    /**
     * Merges the given parameters into callParams and always sends a "vidrate" command. For
     * example, bitRate "2000000" sends "vidrate 2000000 60000 2000000". With no bitRate the
     * default 4194304 gives a middle value of 125829. A non-numeric bitRate throws from toInt.
     */
    fun setCallParams(params: Map<String, String>) {
        var kbps = 4096 * 1024 //default bitrate
        logD("set Call Params: $params")
        for ((key, value) in params) {
            callParams[key] = value
            if (key == CALLPARAM_VIDEO_BITRATE) {
                kbps = value.toInt()
            }
        }
        Api.baresip_command("vidrate $kbps ${(kbps * 0.03).toInt()} $kbps")
    }

    /**
     * Missing keys come back as the empty string, which is what the isNotEmpty check in
     * startResourceWork relies on.
     */
    fun getCallParam(key: String): String {
        return callParams[key] ?: ""
    }

    fun onCallStateChanged(cet: CallEventType) {
        when (cet) {
            CallEventType.CALL_CONNECTED -> {
                if (screenShareAudio) {
                    setAudioSource("andmpsource", "default")
                }
            }

            else -> {}
        }
    }

    /**
     * Uses the native peer name when it is not blank. Otherwise it extracts a display name from
     * the remote party id, returning "" when that yields nothing.
     */
    fun peername(): String {
        if (callp == 0L) return ""
        var name = Api.call_peername(callp)
        if (name.isBlank()) {
            val remotePartyIdStr = Api.call_remote_party_id(callp)
            return Utils.extractDisplayNameFromRemotePartyId(remotePartyIdStr) ?: ""
        } else {
            return name
        }
    }

    fun callId(): String {
        if (callp == 0L) return ""
        return Api.call_id(callp)
    }

    fun isVideoCall(): Boolean {
        if (callp == 0L) return false
        return Api.call_has_video(callp)
    }

    fun diverterUri(): String {
        if (callp == 0L) return ""
        return Api.call_diverter_uri(callp);
    }

    /**
     * Returns -1 without a live call; otherwise the native return code is passed through
     * unchanged.
     */
    fun setAudioSource(mod: String, device: String): Int {
        if (callp == 0L) return -1
        logI("set audio source to $mod:$device")
        return Api.call_set_audio_source(callp, mod, device)
    }

    /**
     * Newest calls go to the front of the shared list, which the reversed search in call(status)
     * depends on.
     */
    fun add() {
        CherrySipManager.calls.add(0, this)
    }

    /**
     * Asks the native session compare whether the message belongs to this call's session; without
     * a live call the answer is false.
     */
    fun isMyCall(sipMsg: SipMsg): Boolean {
        if (callp == 0L) return false
        return Api.call_sess_cmp(callp, sipMsg.msgP)
    }

    fun remove() {
        val ok = CherrySipManager.calls.remove(this)
        logD("Call: remove call $callpAddr ok=$ok")
    }

    fun connect(uri: String): Boolean {
        if (callp == 0L) return false
        return Api.call_connect(callp, uri) == 0
    }

    /**
     * Sends the hang-up through the owning user agent. The defaults are code 0 and reason
     * "normal".
     */
    fun hangup(code: Int = 0, reason: String = "normal") {
        if (callp == 0L) return
        logI("hangup call $callpAddr")
        Api.ua_hangup(ua.uap, callp, code, reason)
    }

    /**
     * Uses SIP status 486 (Busy Here) with the reason "rejected".
     */
    fun reject() {
        hangup(code = 486, reason = "rejected")
    }

    /**
     * Sets the stored directions to audio 3 and video 0 before answering, so the native answer is
     * built with that direction pair.
     */
    fun audioAnswer() {
        if (callp == 0L) return
        setMediaDirection(3, 0)
        Api.ua_answer(ua.uap, callp, 0)
    }

    fun startVideoDisplay(): Int {
        if (callp == 0L) return -1
        return Api.call_start_video_display(callp)
    }

    fun stopVideoDisplay() {
        if (callp == 0L) return
        Api.call_stop_video_display(callp)
    }

    fun setVideoSource(front: Boolean): Int {
        if (callp == 0L) return -1
        return Api.call_set_video_source(callp, front)
    }

    fun hold(): Boolean {
        if (callp == 0L) return false
        return Api.call_hold(callp, true) == 0
    }

    fun resume(): Boolean {
        if (callp == 0L) return false
        return Api.call_hold(callp, false) == 0
    }

    var referTo = ""

    /**
     * Puts the call on hold first. If the hold fails, it returns false and leaves referTo
     * unchanged; otherwise it records the target and returns whether the native transfer started.
     */
    fun transfer(uri: String): Boolean {
        if (callp == 0L) return false
        if (Api.call_hold(callp, true) != 0) return false
        referTo = uri
        return Api.call_transfer(callp, uri) == 0
    }

    var onHoldCall: Call? = null
    var newCall: Call? = null

    /**
     * Needs onHoldCall to be set and this call to go on hold. The native replace-transfer then
     * receives the held call's handle first and this call's handle second.
     */
    fun executeTransfer(): Boolean {
        if (callp == 0L) return false
        val onHoldCall = onHoldCall
        if (onHoldCall != null && Api.call_hold(callp, true) == 0) {
            return Api.call_replace_transfer(onHoldCall.callp, callp)
        } else {
            return false
        }
    }

    fun sendDigit(digit: Char): Int {
        if (callp == 0L) return -1
        return Api.call_send_digit(callp, digit)
    }

    fun notifySipfrag(code: Int, reason: String) {
        if (callp == 0L) return
        Api.call_notify_sipfrag(callp, code, reason)
    }

    /**
     * hasVideo and isVideoCall ask the same native query; videoEnabled asks a different one. That
     * is why isVideoMuted and localVideoDisabled can differ from hasVideo.
     */
    fun hasVideo(): Boolean {
        if (callp == 0L) return false
        return Api.call_has_video(callp)
    }

    fun videoEnabled(): Boolean {
        if (callp == 0L) return false
        return Api.call_video_enabled(callp)
    }

    fun isVideoMuted(): Boolean {
        return !videoEnabled()
    }

    /**
     * Does nothing when video is not enabled. Otherwise it records videoDir 1 for disabled or 3
     * for enabled and pushes it as the local video direction.
     */
    private fun disableLocalVideoStream(disable: Boolean) {
        if (!videoEnabled()) {
            LogUtil.d("CherrySip", "no video")
            return
        }
        if (disable) {
            videoDir = 1
            if (callp != 0L) Api.call_set_video_local_direction(callp, videoDir)
        } else {
            videoDir = 3
            if (callp != 0L) Api.call_set_video_local_direction(callp, videoDir)
        }
    }

    /**
     * Treats a call without enabled video as disabled; otherwise it answers from the cached
     * videoDir and does not query native state.
     */
    fun localVideoDisabled(): Boolean {
        if (!videoEnabled())
            return true
        return videoDir == 1
    }

    fun setLocalVideoMute(mute: Boolean) {
        disableLocalVideoStream(mute)
    }

    fun setAudioMute(mute: Boolean) {
        if (callp == 0L) return
        logI("set audio mute $mute")
        Api.call_audio_mute(callp, mute)
    }

    fun isAudioMuted(): Boolean {
        if (callp == 0L) return false
        return Api.call_ismuted(callp)
    }

    fun setVideoDirection(vdir: Int) {
        if (callp == 0L) return
        Api.call_set_video_direction(callp, vdir)
    }

    /**
     * Applies the parameters and the direction pair, then triggers a call modify, but only when
     * video is not already enabled.
     */
    fun enableVideo(callParams: Map<String, String>) {
        if (!videoEnabled()) {
            setCallParams(callParams)
            setMediaDirection(
                3, if (cameraEnableOnStart) 3 else 1
            )
            setMediaDirection(
                3, if (cameraEnableOnStart) 3 else 1
            )
            if (callp != 0L) Api.call_modify(callp)
        }
    }

    fun modify() {
        if (callp != 0L)
            Api.call_modify(callp)
    }

    /**
     * The stored directions change even without a live call; they are pushed to native only when
     * callp is non-zero.
     */
    fun setMediaDirection(adir: Int, vdir: Int) {
        audioDir = adir
        videoDir = vdir
        if (callp != 0L)
            Api.call_set_media_direction(callp, audioDir, videoDir)
    }


    fun duration(): Int {
        if (callp == 0L) return 0
        return Api.call_duration(callp)
    }

    /**
     * Only video calls return stats; the native text for the named stream is parsed by CallStats.
     */
    fun stats(stream: String): CallStats? {
        if (isVideoCall() && callp != 0L) {
            val s = Api.call_stats(callp, stream)
            return CallStats.parseCallStats(s)
        }
        return null
    }

    /**
     * A zeroed handle is reported as TERMINATED; otherwise the native integer is mapped through
     * CallState.fromInt.
     */
    fun state(): CallState {
        if (callp == 0L) return CallState.TERMINATED
        return CallState.fromInt(Api.call_state(callp))
    }

    fun audioCodecs(): String {
        if (callp == 0L) return ""
        return Api.call_audio_codecs(callp)
    }

    fun videoCodecs(): String {
        if (callp == 0L) return ""
        return Api.call_video_codecs(callp)
    }

    fun replaces(): Boolean {
        if (callp == 0L) return false
        return Api.call_replaces(callp)
    }

    /**
     * Asks both the main encoder and, when one is running, the static-image encoder for a key
     * frame.
     */
    fun requestKeyFrame() {
        videoEncoder.requestKeyFrame()
        staticImageEncoder?.requestKeyFrame()
    }

    fun destroy() {
        if (callp == 0L) return
        logD("Call $callpAddr destroy")
        Api.call_destroy(callp)
    }

    fun isRecording(): Boolean {
        return CherrySipManager.screenCaptureMgr.isRecording
    }

    /**
     * The cancellations run inside a new IO coroutine, so this returns before recording has
     * stopped. Both jobs are joined before the mixer pointer is cleared and the capture manager
     * stops, so neither loop keeps running after the muxer is gone.
     */
    fun stopScreenRecording() {
        CoroutineScope(Dispatchers.IO).launch {
          try {
            muxerAudioJob?.cancelAndJoin()
          } catch(e: Exception) {
            logE("Error canceling muxer audio job, ${e.stackTrace}")
          }
          try {
            receiverJob?.cancelAndJoin()
          } catch(e: Exception) {
            logE("Error canceling receiver job, ${e.stackTrace}")
          }
          audioMixFilterPointer = 0L
          CherrySipManager.screenCaptureMgr.stopRecording()
          muxerAudioJob = null
          receiverJob = null
        }
    }

    /**
     * Enables both native mixer feeds, starts the capture manager with an AudioFormat built from
     * the source settings, and launches two coroutines. receiverJob moves channel packets into the
     * ring buffers, and muxerAudioJob mixes the two ring buffers and feeds the muxer.
     */
    fun startScreenRecording(
      outPath: String, outName: String,
      callback: ScreenCaptureManager.RecordingCallback,
    ) {
        Api.baresip_command("aumix_feed_mod 3")
        Api.baresip_command("aumix_decode_feed_mod 1")
        val recordingCallback = ScreenRecordingCallback(callback, this)
        val sc = CherrySipManager.screenCaptureMgr
        try {
          // Any channel count other than 1 is mapped to stereo.
          val audioFormat = AudioFormat.Builder()
            .setSampleRate(audioSourceSamplerate)
            .setChannelMask(if (audioSourceChannel == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO)
            .setEncoding(audioFmt)
            .build()
          val config = ScreenCaptureManager.RecordingConfig(
            bitRate = 0,
            outputFilePath = outPath,
            outputFileName = outName,
            audiofmt = audioFormat,
          )
          val muxer = sc.startScreenRecording(config, recordingCallback)
          // 统一数据接收协程
          receiverJob = CoroutineScope(Dispatchers.IO).launch {
            // The loop ends when receiverJob is cancelled. Buffers come from handleAudioMixData,
            // where they were filled from the pool or freshly allocated.
            for ((buf, timestamp) in audioDataChannel) {
              // A timestamp of 0 marks data for the mix ring buffer; any other value goes to the
              // incoming-audio ring buffer.
              if (timestamp == 0L) {
                audioMixRingBuffer?.write(buf)
              } else {
                audioInRingBuffer?.write(buf)
              }
              // Every buffer is returned to the pool after its write, including temporary ones, so
              // the pool can grow beyond 60 entries.
              pcmBufferPool.offer(buf)
            }
          }
          // 音频混音消费协程
          muxerAudioJob = CoroutineScope(Dispatchers.IO).launch {
            // One slice holds 20 ms of 16-bit PCM. For example, 48000 Hz stereo gives 48*2*40 =
            // 3840 bytes. The rate is divided by 1000 first, so 44100 Hz is treated as 44000.
            val bufSize = audioSourceSamplerate / 1000 * audioSourceChannel * 40
            val inAudioBuf = ByteArray(bufSize)
            val muxerAudioBuf = ByteArray(bufSize)
            var totalBytesRead = 0L
            // -1 means no slice has been timed yet. The first slice's time becomes the base, so
            // muxer timestamps start at 0.
            var audioTimeStart = -1L
            while(isActive) {
              // 从各自的缓冲区读取数据, 带超时, 避免永久阻塞
              val bytesRead = audioMixRingBuffer?.read(inAudioBuf, 200) ?: 0
              val muxerReadBytes = audioInRingBuffer?.read(muxerAudioBuf, 200) ?: 0
              // Each read waits at most 200 ms. A short read is padded with zeros, so every slice
              // stays full length and the loop keeps moving when a source stalls or its ring
              // buffer is null.
              if (bytesRead < bufSize) {
                LogUtil.w("AudioMuxer", "Source A underrun. Read $bytesRead/$bufSize bytes. Inserting silence.")
                inAudioBuf.fill(0, bytesRead, bufSize) // 用静音补齐
              }
              if (muxerReadBytes < bufSize) {
                LogUtil.w("AudioMuxer", "Source B underrun. Read $muxerReadBytes/$bufSize bytes. Inserting silence.")
                muxerAudioBuf.fill(0, muxerReadBytes, bufSize) // 用静音补齐
              }
              // Only inAudioBuf is handed to the muxer after this call.
              Utils.mix16BitPcm(inAudioBuf, muxerAudioBuf)
              // PTS comes from the bytes already emitted, not from a clock. With 3840-byte stereo
              // slices at 48000 Hz, the second slice is stamped 20,000 us.
              val audioTime = calculatePtsUs(totalBytesRead, audioSourceSamplerate, audioSourceChannel)
              if (audioTimeStart == -1L) {
                audioTimeStart = audioTime
              }
              muxer.enqueuePcmAudioData(inAudioBuf, audioTime - audioTimeStart)
              // Advances by a full slice even after padding, so time keeps moving at 20 ms per
              // slice regardless of how much real data arrived.
              totalBytesRead += bufSize
            }
          }
        } catch (e: SecurityException) {
          // Only a SecurityException is caught, and it is only logged; any jobs already launched
          // keep running.
          logE("screen capture permission denied")
        }
    }

    /**
     * Assumes 2 bytes per sample per channel. For example, 3840 bytes in stereo are 960 samples,
     * and at 48000 Hz that is 960*1000000/48000 = 20,000 us.
     */
    private fun calculatePtsUs(bytesProcessed: Long, sampleRate: Int, channelCount: Int): Long {
      // 每个采样点的字节数
      val bytesPerSample = 2 * channelCount // 16-bit = 2 bytes
      // 已处理的采样点总数（每个声道算一个样本）
      val totalSamples = bytesProcessed / bytesPerSample
      // 转换为微秒（MICROSECONDS）
      return totalSamples * 1_000_000L / sampleRate
    }


    /**
     * Does nothing without a live call or when already in STOP. Setting STOP through the setter
     * never requests the floor. After the native stop command, the share source and the BFCP
     * encoder are stopped.
     */
    fun bfcpStop() {
      if (callp == 0L) {
        logW("callp is null return")
        return
      }
      logI("$callp begin stop bfcp, bfcpState = ${bfcpState}")

      if (bfcpState == BfCPState.STOP) {
        return
      }
      bfcpState = BfCPState.STOP
      Api.baresip_command("bstop $callp")
      screenShareEvent?.onScreenShareSourceStop()
      screenShareEvent = null
      bfcpVideoEncoder?.stop()
    }

    /**
     * Replaces any earlier views, so the BFCP decoder surface in setBfcpDeocoderPointer always
     * comes from this view.
     */
    fun setBfcpView(view: TextureView) {
      bfcpVidCfg.textureViews = mutableListOf(view)
    }

    /**
     * The floor counts as free only when the recorded owner is "none"; the stored request state is
     * logged but not checked.
     */
    fun bfcpCanRequest(): Boolean {
      logI("bfcp owner = ${bfcpReqOwner.owner} his state=${bfcpReqOwner.reqState}")
      return bfcpReqOwner.owner == "none"
    }

    /**
     * Every event stores its state. REVOKED stops BFCP, RELEASED frees the floor, and GRANTED
     * records the owner; other states change only the stored state.
     */
    fun onBfcpEvent(reqState: BfcpReqstat, who: String) {
      bfcpReqOwner.reqState = reqState
      when (reqState) {
        BfcpReqstat.REVOKED -> {
          bfcpStop()
        }
        BfcpReqstat.RELEASED -> {
          bfcpReqOwner.owner = "none"
        }
        BfcpReqstat.GRANTED -> {
          logD("bfcp request granted owner=$who")
          bfcpReqOwner.owner = who
        }
        else -> Unit
      }
    }

    /**
     * Parses a reply of comma-separated name=value pairs; for example, "state=ok,msg=connected"
     * returns true. Empty pieces are skipped, and both values are trimmed before they are
     * compared.
     */
    fun isBfcpConnected(): Boolean {
      if (callp == 0L) return false
      val result = Api.baresip_command("bfcp $callp")
      logD("bfcp state for call > $result")
      val nameValuePairs = result.split(",")
        .filter { it.isNotEmpty() }
        .map { pair ->
          val (name, value) = pair.split("=")
          name to value
        }.toMap()
      val bfcpState = nameValuePairs["state"]?.trim() ?: ""
      val msg = nameValuePairs["msg"]?.trim() ?: ""
      logD("state = $bfcpState ${bfcpState == "ok"} msg = $msg ${msg == "connected"}")
      if (bfcpState == "ok" && msg == "connected") {
        logD("bfcp already exited")
        return true
      }
      return false
    }

    fun bfcpRequestFloor() {
      if (callp == 0L) return
      Api.baresip_command("bfcp_cmd floor_request,$callp")
    }

    /**
     * Connects without a floor request: needFloorRequest is cleared so that reaching START later
     * does not request the floor.
     */
    fun bfcpConnect() {
      if (callp == 0L) return
      if (isBfcpConnected()) {
        return
      }
      needFloorRequest = false
      logI("bfcp begin Connection")
      Api.baresip_command("bi $callp")
    }

    /**
     * Only the presence of the "bfcp" key counts; its value is ignored.
     */
    fun checkAndSetupBfcp() {
      if (callParams.containsKey("bfcp")) {
        Api.baresip_command("bfcp_cmd outgoing_setup,1")
      } else {

        Api.baresip_command("bfcp_cmd outgoing_setup,0")
      }
    }

    /**
     * Stores the parameters, applies size and encoder overrides to bfcpVidCfg, and sets up screen
     * capture as the share source unless HDMI is being shared. If BFCP is already connected it
     * requests the floor right away; otherwise it connects and leaves the request to the bfcpState
     * setter.
     */
    fun bfcpStart(textureView: TextureView, params: Map<String, String>,
                  shareHdmi: Boolean = false) {
        for ((key, value) in params) {
            bfcpParams[key] = value
        }

        // Values are parsed with toInt, so a non-numeric width, height or rate throws before any
        // BFCP state changes.
        if (params.containsKey("width")) {
          bfcpVidCfg.width = params["width"]!!.toInt()
        }

        if (params.containsKey("height")) {
          bfcpVidCfg.height = params["height"]!!.toInt()
        }

        if (params.containsKey("bitRate")) {
            bfcpVidCfg.encodeBitRate = params["bitRate"]!!.toInt()
        }

        if (params.containsKey("frameRate")) {
          bfcpVidCfg.encodeFrameRate = params["frameRate"]!!.toInt()
        }

        if (params.containsKey("frameInterval")) {
          bfcpVidCfg.encodeFrameInterval = params["frameInterval"]!!.toInt()
        }
        logI("BFCP Start, view size w:h ${bfcpVidCfg.width}-${bfcpVidCfg.height}")
        // Checked before the event is replaced, because the answer decides between requesting the
        // floor now and connecting first.
        val isConnected:Boolean = isBfcpConnected()
        // With shareHdmi true, the event set earlier by openHdmiResource stays in place.
        if (!shareHdmi) {
            screenShareEvent = object : CallScreenShareEvent {
              override fun onScreenShareSourceStart(surface: Surface) {
                logI("Start ScreenShare $surface")
                CherrySipManager.screenCaptureMgr.startScreenshare(
                  config = ScreenCaptureManager.RecordingConfig(
                    bitRate = 0,
                    width = bfcpVidCfg.width,
                    height = bfcpVidCfg.height,
                  ),
                  surface,
                  ocallback = BfcpScreenShareRecordingCallback()
                )
              }
              override fun onScreenShareSourceStop() {
                logI("ScreenShare STOP")
                CherrySipManager.screenCaptureMgr.stopSharing()
              }
            }
        }
        if (bfcpDecoderPointer != 0L) {
          startBfcpDecoder(bfcpDecoderPointer)
        }
        // Sets START while needFloorRequest is normally false, so the explicit request below is
        // the only one sent.
        if (isConnected) {
          logI("bfcp already conneted begin requet floor")
          bfcpState = BfCPState.START
          bfcpRequestFloor()
          return
        }
        needFloorRequest = true
        logI("bfcp begin to connect")
        Api.baresip_command("bi $callp")
    }

    /**
     * Installs a share source that feeds the BFCP channel from HDMI, or from a generated image
     * when mock mode is on, then starts BFCP with width and height defaulted where needed.
     */
    fun openHdmiResource(textureView: TextureView, params: Map<String, String>, onHdmiOpen: (Boolean) -> Unit) {
      val bfcpHdmiParams = params.toMutableMap()
      logD("call $callpAddr begin to openHdmiResource")
      screenShareEvent = object : CallScreenShareEvent {
        override fun onScreenShareSourceStart(surface: Surface) {
          // Pushes the current mix mode to native when the share surface becomes available, since
          // the stop path sets it to STOP.
          Api.baresip_command("aumix_send_mod ${audioMixMode.value}")
          // In mock mode no HDMI device is opened: frames come from a bitmap provider, and
          // onHdmiOpen is always reported as true.
          if (CherrySipSDK.mockhdmi) { // 模拟逻辑分支
            logI("bfcp hdmi using mock video source")
            // 模拟捕获HDMI图像数据为静态Bitmap
            val width = bfcpVidCfg.width
            val height = bfcpVidCfg.height
            var bitmap: Bitmap? = null
            var canvas: Canvas? = null
            val paint = Paint().apply {
              isAntiAlias = true
              style = Paint.Style.FILL
            }
            var angle = 0f
            var colorShift = 0f
            // Called by the static-image encoder for each frame. A set staticBitmap is returned as
            // is. Otherwise one bitmap and canvas are allocated once and redrawn on every call
            // with a rotated, color-shifted triangle fractal.
            val getStaticBitmap: () -> Bitmap = {
              // 复用 bitmap/canvas，仅在第一次时分配
              var b = staticBitmap
              if (b == null) {
                if (bitmap == null) {
                  bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                  canvas = Canvas(bitmap!!)
                }
                b = bitmap!!
                val c = canvas!!
                c.drawColor(Color.BLACK)
                // The outer triangle has height side and half base side*0.57735, which is tan 30°,
                // so it is equilateral. For a 1080-pixel height, side is 980, the apex sits at y
                // 50 and the base at y 1030.
                val side = height - 2 * 50f
                val halfBase = side * 0.57735f
                val centerX = width / 2f
                val centerY = (height / 2f)
                val r0 = 50f
                // A depth of 6 gives 3^6 = 729 filled triangles per frame.
                val depth = 6
                val rotSpeed = 5f
                val colorSpeed = 2f
                // At the 2 fps used by sendHdmiStaticImage, a 5° step per frame means one full
                // turn takes 72 frames, or 36 seconds.
                angle += rotSpeed
                angle %= 360f
                colorShift = (colorShift + colorSpeed) % 360f
                c.save()
                c.rotate(angle, centerX, centerY)
                fun drawSierpinski(
                  x1: Float, y1: Float,
                  x2: Float, y2: Float,
                  x3: Float, y3: Float,
                  level: Int,
                  colorOffset: Float
                ) {
                  if (level == 0) {
                    val path = Path().apply {
                      moveTo(x1, y1)
                      lineTo(x2, y2)
                      lineTo(x3, y3)
                      close()
                    }
                    // The hue depends on each small triangle's first corner plus the shifting
                    // offset, which keeps it in the range 0 to 360 for the positive coordinates
                    // drawn here.
                    val hue = ((x1 + y1 + colorOffset) % 360f)
                    paint.color = Color.HSVToColor(floatArrayOf(hue, 0.8f, 1f))
                    c.drawPath(path, paint)
                  } else {
                    val mx1 = (x1 + x2) / 2
                    val my1 = (y1 + y2) / 2
                    val mx2 = (x2 + x3) / 2
                    val my2 = (y2 + y3) / 2
                    val mx3 = (x3 + x1) / 2
                    val my3 = (y3 + y1) / 2
                    drawSierpinski(x1, y1, mx1, my1, mx3, my3, level - 1, colorOffset)
                    drawSierpinski(mx1, my1, x2, y2, mx2, my2, level - 1, colorOffset)
                    drawSierpinski(mx3, my3, mx2, my2, x3, y3, level - 1, colorOffset)
                  }
                }
                drawSierpinski(
                  centerX, r0,
                  centerX - halfBase, side + r0,
                  centerX + halfBase, side + r0,
                  depth,
                  colorShift
                )
                c.restore()
              } // if b == null
              b
            }
            sendHdmiStaticImage(getStaticBitmap)
            onHdmiOpen(true)
            return
          }
          // The real path opens HDMI video through the camera manager and starts HDMI audio
          // capture, which feeds this call through HdmiAudioDataListener.
          cameraManager.openHdmiResource(onHdmiOpen)
          hdmiAudioCapture.setListener(HdmiAudioDataListener(this@Call))
          hdmiAudioCapture.startCapture(audioSourceSamplerate, audioSourceChannel)

        }

        // Clears the event, stops whichever source the mock flag selected, and sets the mix send
        // mode to STOP.
        override fun onScreenShareSourceStop() {
          logD("screenshare sourcestop")
          screenShareEvent = null
          if (CherrySipSDK.mockhdmi) {
            stopHdmiStaticImage()
          } else { hdmiAudioCapture.stopCapture() }
          Api.baresip_command("aumix_send_mod ${AudioMixMode.STOP.value}")
        }
      }
      // Only a present key is defaulted: "0" becomes 1920 for width or 1080 for height, and an
      // absent key stays absent, so bfcpVidCfg keeps its current size.
      if (bfcpHdmiParams.containsKey("width")) {
        val width = bfcpHdmiParams["width"]?.toInt() ?: 0
        if (width == 0) {
          bfcpHdmiParams["width"] = "1920"
        }
      }
      if (bfcpHdmiParams.containsKey("height")) {
        val height = bfcpHdmiParams["height"]?.toInt() ?: 0
        if (height == 0) {
          bfcpHdmiParams["height"] = "1080"
        }
      }
      bfcpStart(textureView, bfcpHdmiParams, true)
    }

    /**
     * Unlike the event's stop path, this also closes the HDMI video resource in the camera
     * manager.
     */
    fun closeHdmiResource() {
      bfcpStop()
      cameraManager.closeHdmiResource()
      hdmiAudioCapture.stopCapture()
    }

    fun getEncoderInfo(): EncoderInfo {
      return EncoderInfo(vidcfg.width,
        vidcfg.height,
        vidcfg.encodeFrameRate,
        vidcfg.encodeBitRate)
    }

    /**
     * Configures the main encoder from vidcfg, forwards each encoded packet to the native video
     * source, and applies nonzero frameRate, bitRate and keyFrameInterval parameters. Missing keys
     * default to "0", which leaves vidcfg unchanged.
     */
    private fun startEncoder(_surface: Surface? = null): Surface? {
      logI("Call start Encoder")
        videoEncoder.config = vidcfg
        videoEncoder.encodedPktHandler = object : MediaCodecVideoEncoder.EncodedPacketHandler {
            override fun onEncodedPacket(data: ByteBuffer, ts: Long, keyFrame: Boolean) {
                if (andvidsrcPointer == 0L) return
                Api.h264_frame_handler(andvidsrcPointer, data, data.remaining(), ts, keyFrame, false)
            }
        }
        val framerate = callParams.getOrDefault(CALLPARAM_VIDEO_FRAMERATE, "0").toInt()
        if (framerate != 0) {
            vidcfg.encodeFrameRate = framerate
            logI("encoder frameRate set to $framerate")
        }
        val bitRate = callParams.getOrDefault(CALLPARAM_VIDEO_BITRATE, "0").toInt()
        if (bitRate != 0) {
            vidcfg.encodeBitRate = bitRate
            logI("encoder bitRate set to $bitRate")
        }
        val keyFrameInterval = callParams.getOrDefault(CALLPARAM_VIDEO_KEYFRAME_INTERVAL, "0").toInt()
        if (keyFrameInterval != 0) {
          vidcfg.encodeFrameInterval = keyFrameInterval
          logI("encoder keyFrameInterval set to $keyFrameInterval")
        }
        // For screen share, the surface the encoder returns is handed to screenShareEvent so
        // capture draws into it. The non-null assertion throws if the encoder returns none.
        if (screenShare) {
          val surface = videoEncoder.start(true, _surface)
          screenShareEvent?.onScreenShareSourceStart(surface!!)
          return surface
        } else {
          return videoEncoder.start(true, _surface)
        }
    }

    /**
     * Mirrors startEncoder for the BFCP channel, reading its overrides from bfcpParams, starting
     * on the encoder's own input surface and passing that surface to the share source.
     */
    fun startBfcpEncoder() {
      logI("start bfcp encoding!!")
      bfcpVideoEncoder.config = bfcpVidCfg
      bfcpVideoEncoder.encodedPktHandler = object : MediaCodecVideoEncoder.EncodedPacketHandler {
        override fun onEncodedPacket(data: ByteBuffer, ts: Long, keyFrame: Boolean) {
          if (bfcpAndvidsrcPointer == 0L) {
            logW("bfcp not set pointer of video source")
            return
          }
          Api.h264_frame_handler(
                  bfcpAndvidsrcPointer,
                  data, data.remaining(),
                  ts, keyFrame, false)
        }
      }
      val framerate = bfcpParams.getOrDefault(CALLPARAM_VIDEO_FRAMERATE, "0").toInt()
      if (framerate != 0) {
        bfcpVidCfg.encodeFrameRate = framerate
        logI("bfcp encoder frameRate set to $framerate")
      }
      val bitRate = bfcpParams.getOrDefault(CALLPARAM_VIDEO_BITRATE, "0").toInt()
      if (bitRate != 0) {
        bfcpVidCfg.encodeBitRate = bitRate
        logI("bfcp encoder bitRate set to $bitRate")
      }
      val keyFrameInterval = bfcpParams.getOrDefault(CALLPARAM_VIDEO_KEYFRAME_INTERVAL, "0").toInt()
      if (keyFrameInterval != 0) {
        bfcpVidCfg.encodeFrameInterval = keyFrameInterval
        logI("bfcp encoder keyFrameInterval set to $keyFrameInterval")
      }
      val surface = bfcpVideoEncoder.start(true, bfcpVideoEncoder.encoderInputSurface)
      if (surface != null) {
        screenShareEvent?.onScreenShareSourceStart(surface)
      } else {
        logE("bfcp encoder start error!!!")
      }

      scope.launch {

        // Runs i = 0, 1 and 2, so the key frame requests go out at about 0 s, 1 s and 2 s after
        // start.
        for (i in 0..2) {
          bfcpVideoEncoder.requestKeyFrame()
          // 每1s发送一次，发送3次！
          delay(1000)
        }
      }
    }

    /**
     * With 0, both encoders stop and a screen share source is told to stop. Otherwise only the
     * encoder whose native pointer matches stops; an unmatched pointer does nothing.
     */
    fun stopEncoder(stp:Long = 0L) {
        logI("call $callpAddr stop video encoder")
        if (stp == 0L) {
          videoEncoder.stop()
          if (screenShare) {
            screenShareEvent?.onScreenShareSourceStop()
          }
          bfcpVideoEncoder.stop()
          return
        }
        if (stp == encoderPointer) {
          videoEncoder.stop()
          if (screenShare) {
            screenShareEvent?.onScreenShareSourceStop()?:return
          }
        } else if (stp == bfcpEncoderPointer) {
          bfcpVideoEncoder.stop()
          if (screenShare){
            screenShareEvent?.onScreenShareSourceStop()
          }
        }
    }

    /**
     * The native reply is read as "audio,video"; for example, "3,1" gives 1. A value outside 0 to
     * 3, a missing second field or a failed call all give 3.
     */
    fun getEstablishedVideoDir(): Int {
      if (callp == 0L) return 3
      try {
        val dirStr = Api.call_get_media_estdir(callp)
        val vdirStrList = dirStr.split(",")
        val adirStr = vdirStrList[0]
        val vdirStr = vdirStrList[1]
        when(vdirStr) {
          "0" -> return 0
          "1" -> return 1
          "2" -> return 2
          "3" -> return 3
        }
        return 3
      } catch (ex: Exception) {
        logE("getVideoDir error")
        return 3
      }
    }

    /**
     * Same parsing as the video version, but reads the first field; for example, "2,3" gives 2.
     * The native call sits outside the try block, so only parsing errors turn into 3.
     */
    fun getEstablishedAudioDir(): Int {
      if (callp == 0L) return 3
      val dirStr = Api.call_get_media_estdir(callp)
      try {
        val vdirStrList = dirStr.split(",")
        val adirStr = vdirStrList[0]
        val vdirStr = vdirStrList[1]
        when(adirStr) {
          "0" -> return 0
          "1" -> return 1
          "2" -> return 2
          "3" -> return 3
        }
        return 3
      } catch (ex: Exception) {
        logE("getAudioDir error")
        return 3
      }
    }

    fun requestRemoteFrame() {
      if (callp == 0L) return
      logD("begin request remote keyframe")
      Api.call_video_request_remote_frame(callp)
    }

    /**
     * Runs in the background. It cancels the buffer-index channel, waits 500 ms, then stops the
     * camera encoder and camera. It then marks the call as screen share, sets the mixer to MIX,
     * installs a camera screen-share event and restarts the encoder, which hands its surface to
     * that event.
     */
    fun cameraToScreenShare() {
      CoroutineScope(Dispatchers.Default).launch {
        videoEncoder?.chnBufIdx?.cancel()
        videoEncoder.chnBufIdx = null
        delay(500)
        logE("stopEncoder cameraToScreenShare", "")
        this@Call.videoEncoder.stop()
        cameraManager.closeCamera()
        val screenCaptureMgr: ScreenCaptureManager = CherrySipManager.screenCaptureMgr
        callParams["screenShare"] = "true"
        Api.baresip_command("aumix_send_mod ${AudioMixMode.MIX.value}")
        logD("start camera to screenshare width->${vidcfg.width} heigth->${vidcfg.height}")
        screenShareEvent = CameraScreenShareEvent(screenCaptureMgr, this@Call)
        videoEncoder.config = vidcfg
        this@Call.startEncoder()
      }
    }

    /**
     * Runs on the caller's thread. It stops the share source and encoder, clears the screen-share
     * flag, sets the mix send mode to STOP, restores the remembered resolution and restarts
     * through startResourceWork.
     */
    fun screenShareToCamera() {
      screenShareEvent?.onScreenShareSourceStop()
      videoEncoder.stop()
      callParams.remove("screenShare")
      Api.baresip_command("aumix_send_mod ${AudioMixMode.STOP.value}")
      vidcfg.width = resolution.width
      vidcfg.height = resolution.height
      videoEncoder.config = vidcfg
      startResourceWork()
    }

    /**
     * Does nothing during screen share. Otherwise it restarts the encoder and camera at the
     * remembered resolution through startResourceWork, in a background coroutine.
     */
    fun switchCamera() {
      CoroutineScope(Dispatchers.Default).launch {
        if (screenShare) return@launch
        videoEncoder.stop()
        cameraManager.closeCamera()
        vidcfg.width = resolution.width
        vidcfg.height = resolution.height
        videoEncoder.config = vidcfg
        startResourceWork()
      }
    }

    /**
     * Does nothing when the call already has video. Otherwise it stores the resolution, parameters
     * and views, asks for directions 3 and 3, and sends a modify. The encoder starts later, when
     * checkAudioToVideo sees the flag set here.
     */
    fun audioToVideo(pv: TextureView?, textureViews: List<TextureView>, encoderResolution: Size = Size(1920, 1080), callParams: Map<String, String>) {
        if (isVideoCall()) {
            LogUtil.w("CherrySip", "call is already a video call")
            return
        }
        resolution = encoderResolution
        setCallParams(callParams)
        vidcfg.width = encoderResolution.width
        vidcfg.height = encoderResolution.height
        vidcfg.previewView = pv
        vidcfg.textureViews = textureViews
        setMediaDirection(3, 3)
        isAudioToVideo = true
        modify()
    }

    /**
     * Consumes the flag once, so repeated calls after one upgrade start the video resources only
     * once.
     */
    fun checkAudioToVideo() {
        if (!isAudioToVideo) return
        isAudioToVideo = false
        videoEncoder.config = vidcfg
        startResourceWork()
    }

    /**
     * Refused during screen share. Otherwise the encoder and camera are restarted at the new size
     * after the same cancel-and-wait-500-ms sequence as cameraToScreenShare.
     */
    fun setLowResolution(size: Size) {
        if (screenShare) {
            logD("screen share can't set low resolution")
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
          videoEncoder?.chnBufIdx?.cancel()
          videoEncoder.chnBufIdx = null
          delay(500)
          logE("stopEncoder setLowResolution", "")
          videoEncoder.stop()
          cameraManager.closeCamera()
          resolution = size
          vidcfg.width = resolution.width
          vidcfg.height = resolution.height
          videoEncoder.config = vidcfg
          this@Call.startResourceWork()
        }
    }

    /**
     * Expects "err" or a 4-field comma reply; fields 1 to 3 become the DecoderInfo values, and any
     * other shape gives null.
     */
    fun getDecoderInfo(): DecoderInfo? {
      val info = Api.decoder_operation(decoderPointer, 200).split(",")
      if (info[0] == "err") {
        return null
      }
      if (info.size == 4) {
        return DecoderInfo(info[1].toInt(), info[2].toInt(), info[3].toInt())
      }
      return null
    }

    fun changeVideoBitrate(bitRate: Int): Boolean {
      return videoEncoder.changeVideoBitrate(bitRate)
    }

    /**
     * Stops the camera pipeline and streams the bitmap at 15 fps and 1,000,000 bps on the main
     * channel. Packets are dropped while the video source pointer is 0.
     */
    fun sendStaticImageVideo(staticImage: Bitmap) {
      videoEncoder?.chnBufIdx?.cancel()
      videoEncoder.chnBufIdx = null
      videoEncoder.stop()
      cameraManager.closeCamera()

      staticImageEncoder = StaticImageSurfaceEncoder(width = vidcfg.width,
        height = vidcfg.height,
        bitrate = 1000000,
        mimeType = vidcfg.mimeType,
        frameRate = 15,
        imageProvider = { staticImage },
        listener = { buffer, bufferInfo ->
          if (buffer != null && bufferInfo != null) {
            // MediaCodec marks sync frames in the flags bit field, so the key-frame flag passed to
            // native comes from that bit.
            val isKeyFrame = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0

            if (andvidsrcPointer != 0L) {
              Api.h264_frame_handler(
                andvidsrcPointer,
                buffer,
                buffer.remaining(),
                bufferInfo.presentationTimeUs,
                isKeyFrame,
                false
              )
            }
          }
        })
      staticImageEncoder?.start()
    }

    /**
     * Replaces the BFCP encoder output with frames from the provider at 2 fps, using bfcpVidCfg's
     * size, bit rate and MIME type. Packets are logged and dropped while the BFCP source pointer
     * is 0.
     */
    fun sendHdmiStaticImage(imageProvider: () -> Bitmap) {
      bfcpVideoEncoder?.stop()
      bfcpStaticImageEncoder = StaticImageSurfaceEncoder(
        width = bfcpVidCfg.width,
        height = bfcpVidCfg.height,
        bitrate = bfcpVidCfg.encodeBitRate,
        mimeType = bfcpVidCfg.mimeType,
        frameRate = 2, // 使用2fps
        imageProvider = imageProvider,
        listener = { buffer, bufferInfo ->
          if (buffer != null && bufferInfo != null) {
            val isKeyFrame = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
            if (bfcpAndvidsrcPointer == 0L) {
              logE("bfcp static image encoder null")
            } else {
              Api.h264_frame_handler(
                bfcpAndvidsrcPointer,
                buffer,
                buffer.remaining(),
                bufferInfo.presentationTimeUs,
                isKeyFrame,
                false
              )
            }
          } else {
            logE("bfcp static image encoder null")
          }
        }
      )
      bfcpStaticImageEncoder?.start()
    }

    fun stopHdmiStaticImage() {
      bfcpStaticImageEncoder?.stop()
      bfcpStaticImageEncoder = null
    }

    /**
     * True from sendStaticImageVideo until staticImageVideoToCamera clears the encoder;
     * destroyResource stops it but keeps the reference.
     */
    fun isSendingStaticImageVideo(): Boolean {
      return staticImageEncoder != null
    }

    /**
     * Clears the parameter before restarting, so startResourceWork takes the camera path even when
     * staticBitmap is still set.
     */
    fun staticImageVideoToCamera() {
      staticImageEncoder?.stop()
      staticImageEncoder = null
      callParams.remove("staticImgVideo")
      this@Call.startResourceWork()
    }

    /**
     * Only the first texture view is used. When its surface is not ready, a listener replaces any
     * existing one and sets a new Surface once: when the texture becomes available, or else on its
     * first update.
     */
    fun startDecoder(stp: Long) {
      // Stored before the view check, so stopDecoder and ofDecoderPointer can still match this
      // pointer when no view exists.
      decoderPointer = stp
      logD("start decoder >> $decoderPointer")
      if (vidcfg.textureViews.size == 0) {
        logE("decoder have no texture view")
        return;
      }
      val tv = vidcfg.textureViews[0]
      if (tv.isAvailable) {
        LogUtil.d("CherrySip", "texture view ready")
        Api.decoder_set_surface(decoderPointer, Surface(tv.surfaceTexture), vidcfg.width, vidcfg.height)
      } else {
        LogUtil.d("CherrySip", "not ready add listener")
        tv.surfaceTextureListener = object: TextureView.SurfaceTextureListener {
          private var surfaceSet = false
          // Guarded by decoderPointer, so a surface arriving after stopDecoder is not bound to a
          // stale decoder.
          override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            if (decoderPointer != 0L) {
              Api.decoder_set_surface(decoderPointer, Surface(tv.surfaceTexture), vidcfg.width, vidcfg.height)
              surfaceSet = true
            }
          }
          override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
          override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { return true }
          // Covers textures that update before the available callback could bind them; surfaceSet
          // keeps the binding to a single time.
          override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            if (decoderPointer != 0L && !surfaceSet) {
              Api.decoder_set_surface(decoderPointer, Surface(tv.surfaceTexture), vidcfg.width, vidcfg.height)
              surfaceSet = true
            }
          }
        }
      }
    }

    fun startBfcpDecoder(stp: Long) {
      logI("call $callp $callpAddr start bfcpDecoder")
    }

    /**
     * Stores the pointer and binds it to the first BFCP texture view, passing vidcfg's width and
     * height; without a view it only logs.
     */
    fun setBfcpDeocoderPointer(stp: Long) {
      logI("call $callp $callpAddr bfcpDecoderPointerSet")
      bfcpDecoderPointer = stp
      if (bfcpVidCfg.textureViews.size > 0) {
        val textureView = bfcpVidCfg.textureViews[0]
        val surface = Surface(textureView.surfaceTexture)
        logD("set bfcp decoder surface ${stp.toULong().toString(16)} w:${vidcfg.width} h:${vidcfg.height}")
        Api.decoder_set_surface(stp, surface, vidcfg.width, vidcfg.height);
      } else {
        logE("no bfcp surface view avaliable")
      }
    }

    /**
     * With 0, both decoders stop and both pointers reset. Otherwise only the decoder whose pointer
     * matches is stopped, BFCP first; an unmatched pointer is only logged.
     */
    fun stopDecoder(stp: Long = 0L) {
      if (stp == 0L) {
        logI("call $callpAddr stop all videoDecoder")
        videoDecoder.stop()
        if (decoderPointer != 0L) {
          decoderPointer = 0L
        }
        bfcpVideoDecoder.stop()
        if (bfcpDecoderPointer != 0L) {
          bfcpDecoderPointer = 0L
        }
        return
      }
      if (stp == bfcpDecoderPointer) {
        logI("call $callpAddr stop bfcp videoDecoder")
        bfcpVideoDecoder.stop()
        bfcpDecoderPointer = 0L
        return
      }
      if (stp == decoderPointer) {
        logI("call $callpAddr stop videoDecoder")
        videoDecoder.stop()
        decoderPointer = 0L
        return
      }
      logI("call $callpAddr stop videoDecoder")
    }

    /**
     * For camera video, the encoder switches to black frames while the activity is paused;
     * onActivityResumed switches back.
     */
    fun onActivityPaused() {
        logD("call $callpAddr on paused!!!")
        if (hasVideo() && !screenShare) {
            videoEncoder.startBlackScreen()
        }
    }

    fun onActivityResumed() {
        logD("call $callpAddr on resumed!!!!!!!!!!!")
        if (hasVideo() && !screenShare) {
            videoEncoder.stopBlackScreen()
        }
    }

    /**
     * Copies len bytes from the start of the native buffer into a pooled buffer, or into a new
     * direct buffer when the pool is empty or the data is larger than 8192 bytes. It then queues
     * the copy with its timestamp for receiverJob without blocking.
     */
    fun handleAudioMixData(buf: ByteBuffer, len: Int, timestamp: Long) {
      buf.position(0)
      buf.limit(len)

      var workingBuf: ByteBuffer? = pcmBufferPool.poll()
      if (workingBuf == null || buf.remaining() > workingBuf.capacity()) {
        logI("PCM buffer pool empty or data size (${buf.remaining()}) > capacity (${workingBuf?.capacity()}). Allocating temporary buffer.")
        workingBuf = ByteBuffer.allocateDirect(buf.remaining())
      }

      // clear resets any leftover position from an earlier use, and flip makes the copied bytes
      // readable from index 0.
      workingBuf.clear()
      workingBuf.put(buf)
      workingBuf.flip() // 准备读取

      // 发送到Channel，而不是直接处理
      val result = audioDataChannel.trySend(workingBuf to timestamp)
      // A full channel drops the packet, and its buffer goes back to the pool at once instead of
      // being lost.
      if (result.isFailure) {
        // Channel已满时丢弃该数据包
        LogUtil.w("AudioMuxer", "Audio channel is full. Dropping a packet.")
        // 归还到池中
        pcmBufferPool.offer(workingBuf)
      }
    }

    /**
     * Type 10 and 11 payloads are copied into new direct buffers that replace the stored sps and
     * pps. Any other type only has its position and limit reset, and no data is kept.
     */
    fun handleUndecodedVideoData(buf: ByteBuffer, len: Int, type: Int, timestamp: Long) {
      when(type) {
        10 -> { //sps
          sps = ByteBuffer.allocateDirect(len)
          buf.position(0)
          buf.limit(len)
          sps?.put(buf)
          sps?.flip()
        }
        11 -> { //pps
          pps = ByteBuffer.allocateDirect(len)
          buf.position(0)
          buf.limit(len)
          pps?.put(buf)
          pps?.flip()
        }
        else -> {
          buf.position(0)
          buf.limit(len)
        }
      }
    }

    /**
     * Passes every playback chunk to the native audio source, with the buffer's remaining bytes as
     * the length.
     */
    override fun onData(data: ByteBuffer) {
      audioSourcePointer?.let { stp ->
        Api.ausrc_data(stp, data, data.remaining())
      }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        logD("Call: onCreate")
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        logD("Call: onStart")
    }

    /**
     * The only lifecycle callback with an effect: the camera is reopened whenever the owner
     * resumes.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        logD("Call: onResume")
        cameraManager.reOpenCamera()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        logD("Call: onPause")
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        logD("Call: onStop")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        logD("Call: onDestroy")
    }

    fun startHdmiAudioCapture() {

    }

    
}
