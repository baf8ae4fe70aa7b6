/*
 * Wraps an Android MediaCodec video encoder in asynchronous callback mode and hands each encoded
 * frame to an EncodedPacketHandler. start() builds a format whose size is rounded up to a 16- or
 * 32-pixel multiple and registers callbacks on a dedicated HandlerThread. Input then arrives
 * either as raw YUV buffers, whose indices flow through chnBufIdx, or through a Surface; when
 * rounding changed the size, a GL bridge sits in front of that Surface. Output callbacks keep the
 * codec config buffer, prepend it to key frames and reuse direct buffers from a small pool.
 * Coroutines on one scope poll for keyframe requests and can feed black frames; stop() cancels
 * them and releases the codec, bridge and threads.
 */
package com.evvonia.cherrysip.codec

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import com.evvonia.cherrysip.baresip.Config
import com.evvonia.cherrysip.grafika.gles.EglCore
import com.evvonia.cherrysip.grafika.gles.FullFrameRect
import com.evvonia.cherrysip.grafika.gles.Texture2dProgram
import com.evvonia.cherrysip.grafika.gles.WindowSurface
import com.evvonia.cherrysip.media.CodecInfoHelper
import com.evvonia.cherrysip.util.CheckUtil
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logE
import com.evvonia.cherrysip.util.logI
import com.evvonia.cherrysip.util.logW

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * One instance drives one codec session at a time; start() and stop() can be repeated because
 * stop() cancels only the scope's children, not the scope itself.
 */
class MediaCodecVideoEncoder(val name: String) {

    companion object {
        /**
         * Returns a Surface that is not yet bound to a codec; start() passes it to setInputSurface
         * when no surface is supplied, and createInputSurface() uses it too.
         */
        fun createPersistentInputSurface(): Surface {
            return MediaCodec.createPersistentInputSurface()
        }
    }

    /**
     * Called on the codec callback thread. data is a pooled buffer positioned at the frame start,
     * ts is the codec presentation time in microseconds, and keyFrame marks key frames. The buffer
     * is cleared and returned to the pool as soon as the call returns, so an implementation must
     * finish with or copy the bytes first.
     */
    fun interface EncodedPacketHandler {
        fun onEncodedPacket(data: ByteBuffer, ts: Long, keyFrame: Boolean)
    }

    /**
     * Random per-instance id, used here only in log lines.
     */
    val encoderUid: String = UUID.randomUUID().toString()
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Created in beforeStart(), so any access before the first start() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mMediaCodec: MediaCodec
    /**
     * Set true only after mMediaCodec.start() succeeds and cleared by stop(); methods that touch
     * the codec from outside check it first.
     */
    var running: AtomicBoolean = AtomicBoolean(false)
    /**
     * Must be assigned before start(); onOutputFormatChanged writes the codec's reported bitrate
     * and frame rate back into it.
     */
    lateinit var config: VideoConfig
    /**
     * Carries free input buffer indices from onInputBufferAvailable to whoever fills them: the
     * black-screen loop, or an external caller using getInputBuffer and queueInputBuffer. It is
     * recreated with capacity 3 on each start and cancelled in stop().
     */
    var chnBufIdx: Channel<Int>? = null
    var encodedPktHandler: EncodedPacketHandler? = null
    /**
     * The surface callers render into: the bridge surface when a GL bridge runs, otherwise the
     * encoder input surface, and null in byte-buffer mode.
     */
    var encoderInputSurface: Surface? = null
        private set
    private var useSurface: Boolean = false

    private var codecCallbackThread: HandlerThread? = null
    private var codecHandler: Handler? = null

    // GL Bridge Fields
    private var mEglCore: EglCore? = null
    private var mWindowSurface: WindowSurface? = null
    private var mFullFrameRect: FullFrameRect? = null
    /**
     * Texture the bridge's SurfaceTexture writes incoming frames into; -1 until initGlBridge
     * creates it.
     */
    private var mTextureId: Int = -1
    private var mInputSurfaceTexture: SurfaceTexture? = null
    /**
     * Scratch transform matrix reused for every bridge frame; only the GL thread touches it.
     */
    private val mTmpMatrix = FloatArray(16)
    // Dedicated thread for GL operations
    private var mGlHandlerThread: HandlerThread? = null
    private var mGlHandler: Handler? = null
    // Alignment fix fields
    private var mRequestedWidth: Int = 0
    private var mRequestedHeight: Int = 0
    private var mAlignedWidth: Int = 0
    private var mAlignedHeight: Int = 0

    /**
     * Degrees of rotation added to the bridge's texture transform. It is volatile because it may
     * be set from any thread and is read on the GL thread for each frame; it only has an effect
     * while the GL bridge is active.
     */
    @Volatile var extraRotation: Int = 0
    private var mBridgeSurface: Surface? = null
    /**
     * When true, encoded frames are not delivered to encodedPktHandler and key frames are not
     * prefixed with config data.
     */
    var localTest = false

    /**
     * Reusable direct buffers for output packets, capped at MAX_POOL_SIZE; a pooled buffer smaller
     * than a packet is replaced rather than grown.
     */
    private val bufferPool = ConcurrentLinkedQueue<ByteBuffer>()
    private val MAX_POOL_SIZE = 10

    /**
     * Set by requestKeyFrame() and consumed by the poll loop, so several requests inside one
     * interval collapse into a single sync-frame request.
     */
    @Volatile private var pendingKeyframeRequest = false
    private var requestKeyFrameCount = 0
    private val keyframeRequestInterval = 1000L
    private var lastEncoderFpsLogTime = System.currentTimeMillis()
    private var encoderFrameCount = 0
    private var blackScreenJob: Job? = null
    private val isSendingBlackScreen = AtomicBoolean(false)
    /**
     * System.nanoTime() taken in start() and used as the base for getTimeStamp(); -1 until then.
     */
    private var startTime: Long = -1L

    /**
     * Polls every keyframeRequestInterval (1000 ms) while running, so a request waits up to about
     * one second before the codec is asked for a sync frame. The loop ends on its first check
     * after running is cleared, or earlier when stop() cancels the scope's children.
     */
    private fun launchKeyframeRequestHandler() {
        scope.launch {
            logI("[$name] Keyframe request handler started.")
            while (running.get()) {
                delay(keyframeRequestInterval)
                if (pendingKeyframeRequest) {
                    pendingKeyframeRequest = false
                    try {
                        val bundle = Bundle()
                        // The value is ignored; the presence of the key asks the encoder for a
                        // sync frame soon.
                        bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                        mMediaCodec.setParameters(bundle)
                        logI("Requesting a keyframe NOW!")
                    } catch (e: Exception) {
                        logE("Failed to set keyframe parameter")
                    }
                }
            }
            logI("Keyframe request handler stopped.")
        }
    }

    /**
     * Only marks the request; the loop in launchKeyframeRequestHandler issues it. The call is
     * ignored with a warning when the codec is not running.
     */
    fun requestKeyFrame() {
        if (!running.get()) {
            logW("$name Cannot request keyframe, codec not running!")
            return
        }
        pendingKeyframeRequest = true
        logD("$name Keyframe request received and pending.")
    }

    /**
     * Changes the target bitrate on the live codec through the "video-bitrate" parameter,
     * MediaCodec.PARAMETER_KEY_VIDEO_BITRATE. Returns false without touching the codec when not
     * running; exceptions from setParameters reach the caller.
     */
    fun changeVideoBitrate(bitRate: Int): Boolean {
        if (!running.get()) return false
        val bundle = Bundle()
        bundle.putInt("video-bitrate", bitRate)
        mMediaCodec.setParameters(bundle);
        logD("$name change video bitrate to " + bitRate)
        return true;
    }

    /**
     * idx must come from chnBufIdx. Returns null when not running or when the codec throws
     * IllegalStateException, for instance after a concurrent stop.
     */
    fun getInputBuffer(idx: Int): ByteBuffer? {
        return try {
            if (running.get()) {
                mMediaCodec.getInputBuffer(idx)
            } else null
        } catch (e: IllegalStateException) {
            logE("$name getInputBuffer error: ${e.message}")
            null
        }
    }

    /**
     * Microseconds since start(). For example, 2,500,000,000 ns elapsed gives 2,500,000 µs; this
     * is the presentation time for every byte-buffer input frame.
     */
    private fun getTimeStamp(): Long {
        return abs(System.nanoTime() - startTime) / 1000
    }

    /**
     * Queues the bytes from offset 0 up to byteBuffer.remaining(). The caller must therefore write
     * the frame at the start of the codec buffer and flip it so that remaining equals the frame
     * length. Does nothing when not running.
     */
    fun queueInputBuffer(idx: Int, byteBuffer: ByteBuffer) {
        if (running.get()) {
            mMediaCodec.queueInputBuffer(idx, 0, byteBuffer.remaining(), getTimeStamp(), 0)
        }
    }

    /**
     * Works in byte-buffer mode only. Builds one black frame once, then copies it into each free
     * input buffer at about the configured frame rate until stopBlackScreen() or stop(). getAndSet
     * makes a second call return without launching another job.
     */
    fun startBlackScreen() {
        if (useSurface) {
            logE("startBlackScreen is not supported when using an input Surface.")
            return
        }
        if (!running.get()) {
            logW("Cannot start black screen, encoder is not running.")
            return
        }
        if (isSendingBlackScreen.getAndSet(true)) {
            logW("Black screen is already running.")
            return
        }
        logI("Starting to send black screen frames.")
        // Prefers the aligned size the codec was configured with and falls back to config's size
        // after stop() has reset it to 0.
        val width = if (mAlignedWidth > 0) mAlignedWidth else config.width
        val height = if (mAlignedHeight > 0) mAlignedHeight else config.height
        
        blackScreenJob = scope.launch {
            // Planar 4:2:0 layout: a full Y plane plus quarter-size U and V planes. For example,
            // 640x368 gives 235,520 + 58,880 + 58,880 = 353,280 bytes.
            val frameSize = width * height * 3 / 2
            val buffer = ByteBuffer.allocateDirect(frameSize)

            // Y plane: Black
            val ySize = width * height
            val yData = ByteArray(ySize) { 0 }
            buffer.put(yData)

            // U plane: Neutral
            val uvSize = ySize / 4
            // -128 as a signed byte stores unsigned 128, the middle of the chroma range, so U and
            // V add no color.
            val uData = ByteArray(uvSize) { -128 }
            buffer.put(uData)

            // V plane: Neutral
            val vData = ByteArray(uvSize) { -128 }
            buffer.put(vData)

            // flip() sets limit to frameSize and position to 0, so the rewind before each put
            // copies the whole frame.
            buffer.flip()
            // Uses integer division, so 30 fps gives 33 ms between frames and 15 fps gives 66 ms.
            val frameIntervalMs = 1000L / config.encodeFrameRate

            while (isSendingBlackScreen.get() && isActive) {
                try {
                    // Suspends until a free input buffer index arrives; once stop() cancels the
                    // channel this throws and lands in the catch below.
                    val idx = chnBufIdx!!.receive()
                    val inputBuffer = getInputBuffer(idx)
                    if (inputBuffer != null) {
                        buffer.rewind()
                        inputBuffer.clear()
                        inputBuffer.put(buffer)
                        mMediaCodec.queueInputBuffer(idx, 0, frameSize, getTimeStamp(), 0)
                    } 
                } catch (e: Exception) {
                    logE("Error while sending black screen frame $e")
                    // Clears the flag and cancels this job, so the following delay throws
                    // cancellation and the loop ends.
                    stopBlackScreen()
                }
                delay(frameIntervalMs)
            }
            logI("Stopped sending black screen frames.")
        }
    }

    /**
     * Returns early when no black screen is running; otherwise it clears the flag before
     * cancelling, so the loop's own check also fails.
     */
    fun stopBlackScreen() {
        if (!isSendingBlackScreen.getAndSet(false)) {
            logD("alreadystopped blackscreen")
            return
        }
        blackScreenJob?.cancel()
        blackScreenJob = null
        logD("stop blackscreen")
    }

    /**
     * Creates the codec and builds its format, and sets the requested, content and aligned sizes
     * that start() and the GL bridge read later. config must be set first.
     */
    private fun beforeStart(): MediaFormat {
        logD("$encoderUid mediacodec $name start! mime=${config.mimeType} width=${config.width} height=${config.height} bitRat=${config.encodeBitRate}")
        mMediaCodec = MediaCodec.createEncoderByType(config.mimeType)

        val isQualcomm = CheckUtil.isQualcommSoc()
        // alignment is a mask of 31 or 15; (size + mask) and mask.inv() rounds up to the next
        // multiple of 32 or 16. For example, 360 becomes 384 with 32 and 368 with 16, while 640
        // stays 640.
        val alignment = if (isQualcomm) 32 - 1 else 16 - 1
        val reason = if (isQualcomm) "32-pixel (Qualcomm)" else "16-pixel"

        mRequestedWidth = config.width
        mRequestedHeight = config.height
        // Content size starts as the requested size; onOutputFormatChanged may later replace it
        // with the codec's reported crop.
        mContentWidth = config.width
        mContentHeight = config.height

        mAlignedWidth = (config.width + alignment) and alignment.inv()
        mAlignedHeight = (config.height + alignment) and alignment.inv()
        
        logI("Original resolution ${config.width}x${config.height} aligned to ${mAlignedWidth}x${mAlignedHeight} using $reason alignment")

        val configFormat = MediaFormat.createVideoFormat(config.mimeType, mAlignedWidth, mAlignedHeight)
        
        // Use the aligned size as frame dimensions and crop to the requested size
        configFormat.setInteger(MediaFormat.KEY_WIDTH, mAlignedWidth)
        configFormat.setInteger(MediaFormat.KEY_HEIGHT, mAlignedHeight)
        configFormat.setInteger(MediaFormat.KEY_CROP_LEFT, 0)
        configFormat.setInteger(MediaFormat.KEY_CROP_TOP, 0)
        // Crop edges are inclusive, so right = width - 1 and bottom = height - 1 keep exactly the
        // requested pixels at the top-left of the aligned frame.
        configFormat.setInteger(MediaFormat.KEY_CROP_RIGHT, config.width - 1)
        configFormat.setInteger(MediaFormat.KEY_CROP_BOTTOM, config.height - 1)

        configFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.encodeBitRate)
        configFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.encodeFrameRate)
        // Byte-buffer input (the black screen's YUV 4:2:0 frames) needs a YUV format, not Surface.
        configFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            if (useSurface) MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        configFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.encodeFrameInterval)
        // Constant bitrate mode; changeVideoBitrate moves its target while running.
        configFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)

        // KEY_LOW_LATENCY needs API 30 (R); a failure while checking support only skips these
        // keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val codecInfo = mMediaCodec.codecInfo
                val capabilities = codecInfo.getCapabilitiesForType(config.mimeType)
                if (capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                    configFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                    // Priority 0 is the realtime priority.
                    configFormat.setInteger(MediaFormat.KEY_PRIORITY, 0)
                    logD("Low latency mode is supported and enabled.")
                } else {
                    logD("Low latency mode is NOT supported by this encoder.")
                }
            } catch (e: Exception) {
                logE("Failed to check low latency support: ${e.message}")
            }
        }

        // Apply codec profile/level from the configured AVC profile
        if (config.mimeType == MediaFormat.MIMETYPE_VIDEO_AVC) {
            val profileIdc = Config.parseProfileLevelIdOrDefault(Config.getAvcProfile()).profileIdc
            when (profileIdc) {
                0x64 -> { // High
                    if (CodecInfoHelper.isAvcProfileAndLevelSupported(
                            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel41
                        )) {
                        configFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)
                        configFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41)
                    } else {
                        configFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                        configFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                    }
                }
                0x4D -> { // Main
                    if (CodecInfoHelper.isAvcProfileAndLevelSupported(
                            MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel31
                        )) {
                        configFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain)
                        configFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                    } else {
                        configFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                        configFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                    }
                }
                0x42 -> { // Baseline
                    configFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                    configFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                }
            }
        }

        return configFormat
    }

    /**
     * Size of the visible picture inside the aligned frame; drawBridgeFrame sizes its viewport
     * from it.
     */
    private var mContentWidth: Int = 0
    private var mContentHeight: Int = 0

    /**
     * Calls must run in this order: setCallback before configure (needed for async mode),
     * setInputSurface between configure and start, and running set only after start. A supplied
     * surface becomes the encoder input; otherwise a new persistent surface is made. Returns the
     * surface to render into, or null in byte-buffer mode or when the GL bridge failed to
     * initialize.
     */
    @SuppressLint("NewApi")
    fun start(useSurface: Boolean = false, surface: Surface? = null): Surface? {
        // Capacity 3: while three indices wait unconsumed, trySend in onInputBufferAvailable fails
        // and the new index is only logged.
        chnBufIdx = Channel(3)
        this.useSurface = useSurface
        val configFormat = beforeStart()
        var inputSurface: Surface? = null

        val handlerThreadName = "CodecCallbackThread-${System.currentTimeMillis()}"
        codecCallbackThread = HandlerThread(handlerThreadName).also { it.start() }
        // All codec callbacks run on this one thread, so the output path and the format-change
        // handler never run at the same time.
        codecHandler = Handler(codecCallbackThread!!.looper)

        mMediaCodec.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                // In surface mode input buffers are unused, so their indices are dropped.
                if (!useSurface && running.get()) {
                    chnBufIdx?.let {
                        val result = it.trySend(index);
                        if (result.isFailure) {
                            logE("encoder input buffer channel error: ${result.exceptionOrNull()}")
                        }
                    }
                }
            }

            override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                // Count encoded frames and reset the counter every 5 seconds
                if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    encoderFrameCount++
                    val now = System.currentTimeMillis()
                    if (now - lastEncoderFpsLogTime >= 5000L) {
                        encoderFrameCount = 0
                        lastEncoderFpsLogTime = now
                    }
                }
                var pooledBuffer: ByteBuffer? = null
                try {
                    val buffer = codec.getOutputBuffer(index)
                    var sendWithPPS = false

                    // sendWithPPS decides both whether config data is prepended and the keyFrame
                    // flag passed to the handler.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                        sendWithPPS = true

                    if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The config buffer is copied into its own direct buffer, flipped for
                        // reading and kept for later key frames; it is never passed to
                        // encodedPktHandler.
                        mPpsSps = ByteBuffer.allocateDirect(info.size).apply {
                            buffer?.let { put(it) }
                            flip()
                        }
                    } else if (info.size > 0) {
                        // 1. 从池中获取缓冲区
                        pooledBuffer = bufferPool.poll()

                        // Config data is prepended only to key frames, only once it exists, and
                        // never in localTest. For example, a 20,000-byte key frame with 30 bytes
                        // of config data needs a 20,030-byte packet.
                        val needPps = sendWithPPS && mPpsSps != null && !localTest
                        val packetSize = if (needPps) info.size + mPpsSps!!.remaining() else info.size

                        // 2. 如果池中无可用缓冲区或容量不足，则创建新的
                        if (pooledBuffer == null || pooledBuffer.capacity() < packetSize) {
                            if (pooledBuffer != null) logD("too small(${pooledBuffer.capacity()}) alloc a new buffer($packetSize)") else logD("pool empty ,alloc new buffer")
                            pooledBuffer = ByteBuffer.allocateDirect(packetSize)
                        } else {
                            // 3. 重用现有缓冲区，并确保其状态正确
                            pooledBuffer.clear()
                        }

                        // 【重要】在填充数据前，必须将limit设置到正确的大小，
                        // 确保发送时不会发送缓冲区尾部的残留数据
                        pooledBuffer.limit(packetSize)

                        // 4. 填充数据
                        if (needPps) {
                            mPpsSps?.let {
                                pooledBuffer.put(it)
                                // rewind keeps mPpsSps readable from position 0 for the next key
                                // frame.
                                it.rewind() // 重置以供下次使用
                            }
                        }
                        buffer?.let { pooledBuffer.put(it) }

                        // 【重要】填充完数据后，必须调用flip()为读取做准备
                        pooledBuffer.flip()
                    }

                    // Config buffers and zero-size buffers leave pooledBuffer null, so nothing is
                    // delivered for them.
                    if (!localTest && info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        // 5. 将处理好的缓冲区传递给回调
                        pooledBuffer?.let {
                            encodedPktHandler?.onEncodedPacket(it, info.presentationTimeUs, sendWithPPS)
                        }
                    }
                } catch (e: Exception) {
                    logE("onOutputBufferAvailable error:${e.message}")
                }finally {
                    try {
                        // The output buffer goes back to the codec even when copying or the
                        // handler failed; otherwise the codec would run out of output buffers.
                        codec.releaseOutputBuffer(index, false)
                    } catch (e: Exception) {
                        logE("releaseOutputBuffer error:${e.message}")
                    }
                    // The packet returns to the pool only after the handler has returned, which is
                    // why handlers must not keep the buffer.
                    pooledBuffer?.let {
                        if (bufferPool.size < MAX_POOL_SIZE) {
                            it.clear()
                            bufferPool.offer(it)
                        }
                    }
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                logE("onError:${e.message}")
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                logI("encoder outputformat changed $format")
                if (format.containsKey(MediaFormat.KEY_CROP_LEFT) &&
                    format.containsKey(MediaFormat.KEY_CROP_RIGHT) &&
                    format.containsKey(MediaFormat.KEY_CROP_TOP) &&
                    format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                    
                    val cropLeft = format.getInteger(MediaFormat.KEY_CROP_LEFT)
                    val cropRight = format.getInteger(MediaFormat.KEY_CROP_RIGHT)
                    val cropTop = format.getInteger(MediaFormat.KEY_CROP_TOP)
                    val cropBottom = format.getInteger(MediaFormat.KEY_CROP_BOTTOM)
                    
                    // Crop values are inclusive, so left 0 and right 639 give a content width of
                    // 640.
                    mContentWidth = cropRight - cropLeft + 1
                    mContentHeight = cropBottom - cropTop + 1
                    logI("Encoder output format has crop: ${mContentWidth}x${mContentHeight} (from aligned ${format.getInteger(MediaFormat.KEY_WIDTH)}x${format.getInteger(MediaFormat.KEY_HEIGHT)})")
                } else {
                    // Without crop keys, the reported width and height are taken as the content
                    // size.
                    mContentWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                    mContentHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                }
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    // Writes the codec's reported values back into config, so config then reflects
                    // the running codec rather than the request.
                    config.encodeBitRate = format.getInteger(MediaFormat.KEY_BIT_RATE)
                }
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    config.encodeFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE)
                }
            }
        }, codecHandler)
        // The timestamp base is set just before configure, so byte-buffer frames start near 0 µs.
        startTime = System.nanoTime()
        
        // Use the aligned format for MediaCodec configuration
        mMediaCodec.configure(configFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        
        if (useSurface) {
            val targetSurface = surface ?: createPersistentInputSurface()
            // setInputSurface takes a persistent surface and must be called after configure and
            // before start.
            mMediaCodec.setInputSurface(targetSurface)

            // Decide if GL Bridge is needed
            if (mAlignedWidth != mRequestedWidth || mAlignedHeight != mRequestedHeight) {
                logI("Starting GL Bridge for alignment correction (${mRequestedWidth}x${mRequestedHeight} -> ${mAlignedWidth}x${mAlignedHeight})")
                initGlBridge(targetSurface, mRequestedWidth, mRequestedHeight)
                // This is null if GL bridge init failed, in which case start returns null even in
                // surface mode.
                inputSurface = mBridgeSurface
            } else {
                logI("No GL Bridge needed (${mRequestedWidth}x${mRequestedHeight} == ${mAlignedWidth}x${mAlignedHeight})")
                inputSurface = targetSurface
            }
            encoderInputSurface = inputSurface
        } else {
            encoderInputSurface = null
        }

        mMediaCodec.start()
        running.set(true)

        launchKeyframeRequestHandler()

        // Two early keyframe requests, at about 200 ms and 1500 ms after start; each is issued on
        // the poll loop's next one-second tick.
        scope.launch {
            delay(200)
            if (running.get()) {
                requestKeyFrame()
            }
            delay(1300)
            if (running.get()) {
                requestKeyFrame()
            }
        }

        logD("video encoder $name ($encoderUid) start ok")
        return inputSurface
    }

    /**
     * Config data from the most recent config output buffer; null until the codec emits one.
     */
    private var mPpsSps: ByteBuffer? = null

    /**
     * Returns the current input surface or creates a persistent one; a newly created surface is
     * not attached to mMediaCodec here.
     */
    fun createInputSurface(): Surface {
        if (encoderInputSurface == null) {
            encoderInputSurface = createPersistentInputSurface()
        }
        return encoderInputSurface!!
    }

    /**
     * Builds the EGL context, encoder window surface, external texture and SurfaceTexture-backed
     * bridge surface on a dedicated GL thread. The context is current only on that thread, so
     * drawBridgeFrame must also run there. The caller blocks up to 2 s for setup; on failure
     * mBridgeSurface stays null.
     */
    private fun initGlBridge(targetSurface: Surface, width: Int, height: Int) {
        mGlHandlerThread = HandlerThread("GlBridgeThread").also { it.start() }
        mGlHandler = Handler(mGlHandlerThread!!.looper)
        val latch = CountDownLatch(1)
        mGlHandler?.post {
            try {
                mEglCore = EglCore(null, EglCore.FLAG_RECORDABLE)
                mWindowSurface = WindowSurface(mEglCore, targetSurface, false)
                mWindowSurface?.makeCurrent()
                mFullFrameRect = FullFrameRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT))
                mTextureId = mFullFrameRect!!.createTextureObject()
                mInputSurfaceTexture = SurfaceTexture(mTextureId).apply {
                    // Producers get a buffer of the requested size, not the aligned one.
                    setDefaultBufferSize(width, height)
                    setOnFrameAvailableListener({
                        // The listener already runs on the GL handler; drawing is posted as a
                        // separate message.
                        mGlHandler?.post { drawBridgeFrame() }
                    }, mGlHandler)
                }
                mBridgeSurface = Surface(mInputSurfaceTexture)
            } catch (e: Exception) {
                logE("Error initializing GL Bridge: ${e.message}")
            } finally {
                latch.countDown()
            }
        }
        try {
            // await returns false on timeout without throwing, and start continues with whatever
            // the GL thread has set by then.
            latch.await(2, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            logE("GL Bridge init timed out")
        }
    }

    /**
     * Runs on the GL thread for each frame. It latches the newest frame into the texture, applies
     * extraRotation, clears the aligned frame to black and draws the content into the region the
     * encoder's crop keeps.
     */
    private fun drawBridgeFrame() {
        try {
            mInputSurfaceTexture?.updateTexImage()
            mInputSurfaceTexture?.getTransformMatrix(mTmpMatrix)
            if (extraRotation != 0) {
                // Translate, rotate, translate turns the texture coordinates about their center
                // (0.5, 0.5) instead of the origin.
                Matrix.translateM(mTmpMatrix, 0, 0.5f, 0.5f, 0f)
                Matrix.rotateM(mTmpMatrix, 0, extraRotation.toFloat(), 0f, 0f, 1f)
                Matrix.translateM(mTmpMatrix, 0, -0.5f, -0.5f, 0f)
            }
            // Restore current to encoder surface before drawing
            mWindowSurface?.makeCurrent()
            // Clearing first keeps the padding outside the viewport black.
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

            // GL origin is bottom-left: offset y so the content lands at the top of the aligned frame
            GLES20.glViewport(0, if (mAlignedHeight > mContentHeight) mAlignedHeight - mContentHeight else 0, mContentWidth, mContentHeight)

            // With 360 content rows in a 368-row aligned frame, the viewport starts at y = 8. The
            // picture then fills rows 8 to 367 counted from the bottom, the top of the frame,
            // which matches crop top 0.
            mFullFrameRect?.drawFrame(mTextureId, mTmpMatrix)
            // The SurfaceTexture timestamp is in nanoseconds, the unit setPresentationTime
            // expects, so the producer's frame time reaches the encoder.
            mWindowSurface?.setPresentationTime(mInputSurfaceTexture?.timestamp ?: 0L)
            mWindowSurface?.swapBuffers()
        } catch (e: Exception) {
            logE("GL Bridge draw error: ${e.message}")
        }
    }

    /**
     * Releases the draw helper, window surface, EGL core, SurfaceTexture and bridge surface on the
     * GL thread, then quits that thread; the caller waits up to 1 s.
     */
    private fun releaseGlBridge() {
        val latch = CountDownLatch(1)
        mGlHandler?.post {
            try {
                mFullFrameRect?.release(true)
                mFullFrameRect = null
                mWindowSurface?.release()
                mWindowSurface = null
                mEglCore?.release()
                mEglCore = null
                mInputSurfaceTexture?.release()
                mInputSurfaceTexture = null
                mBridgeSurface?.release()
                mBridgeSurface = null
            } finally {
                latch.countDown()
            }
            mGlHandlerThread?.quitSafely()
        }
        try {
            latch.await(1, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {}
        // Cleared whether or not the release finished in time.
        mGlHandler = null
        mGlHandlerThread = null
    }

    /**
     * getAndSet(false) means only the first call after a successful start stops the codec. The
     * channel and coroutines go first, then surfaces and the bridge, then the codec, and finally
     * the callback thread.
     */
    fun stop() {
        logD("$encoderUid  $name MediaCodec encoder stop")
        useSurface = false
        try {
            if (running.getAndSet(false)) {
                // Cancelling the channel makes a pending receive in the black-screen loop throw.
                chnBufIdx?.cancel()
                // The scope stays usable for the next start.
                scope.coroutineContext.cancelChildren()
                // Releases the surface start() handed out before the bridge and codec are torn
                // down.
                encoderInputSurface?.release()
                releaseGlBridge()
                mMediaCodec.stop()
                mMediaCodec.release()
            } else {
                // Not running: return, unless a start failed after its codec and thread were made.
                if (codecCallbackThread == null) return
                // Reached when a start() created the codec and callback thread but never set
                // running. The return just above still runs the finally block, so only the thread
                // shutdown below is skipped.
                mMediaCodec.release()
            }
        } catch (e: Exception) {
            logE("stop error: ${e.message}")
        } finally {
            // With the handler cleared, an output callback still queued delivers nothing.
            encodedPktHandler = null
            chnBufIdx = null
            encoderInputSurface = null
            // A zero aligned size makes a later startBlackScreen fall back to config's size.
            mAlignedWidth = 0
            mAlignedHeight = 0
        }
        
        // quitSafely lets callbacks already queued finish; the join then waits up to 500 ms.
        codecCallbackThread?.let { thread ->
            thread.quitSafely()
            logD("HandlerThread quitSafely() called.")
            try {
                thread.join(500) // Wait for the thread to finish, with a timeout
                if (thread.isAlive) {
                    logW("HandlerThread did not terminate in time.")
                } else {
                    logD("HandlerThread terminated.")
                }
            } catch (e: InterruptedException) {
                logE("Interrupted while joining HandlerThread")
                // Restores the interrupt flag that join cleared when it threw.
                Thread.currentThread().interrupt() // Preserve the interrupted status
            }
            codecCallbackThread = null
            codecHandler = null
        }
    }
}
