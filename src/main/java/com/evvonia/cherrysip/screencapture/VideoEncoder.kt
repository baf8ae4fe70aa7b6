/*
 * Wraps an asynchronous Android MediaCodec video encoder. start() builds the format from config in
 * beforeStart, then sets up a HandlerThread whose looper receives codec callbacks. It then
 * configures and starts the codec, optionally returning an input Surface, and schedules two
 * key-frame requests a second apart. Encoded output flows from the callback thread to the caller's
 * EncodedVideoCallback, with codec-config data copied first. In buffer mode callers fill a buffer
 * from getInputBuffer and submit it with queueInputBuffer, stamped relative to start. The running
 * flag gates input and key-frame requests, and stop() tears down the codec, scope and thread.
 */
package com.evvonia.cherrysip.screencapture

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.evvonia.cherrysip.codec.VideoConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class VideoEncoder {
    /**
     * Random per instance; it prefixes the start and stop log lines to tell encoders apart.
     */
    val encoderUid = UUID.randomUUID().toString()

    /**
     * Assigned in beforeStart, so touching it before the first start throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mMediaCodec: MediaCodec
    /**
     * Holds a copy of the latest codec-config output, reallocated each time such a buffer arrives.
     */
    private var mPpsSps: ByteBuffer? = null
    /**
     * Must be set by the caller before start; beforeStart reads its size, MIME type, bit rate,
     * frame rate and I-frame interval.
     */
    lateinit var config: VideoConfig
    /**
     * Chooses the surface or flexible YUV color format in beforeStart; stop resets it to false.
     */
    private var useSurface = false
    private var encoderInputSurface: Surface? = null
    private var mI420Buffer: ByteBuffer? = null
    private lateinit var scope: CoroutineScope
    var chnBufIdx = Channel<Int>(/* capacity = */ 20)
    private var codecHandler: Handler? = null
    private var codecCallbackThread: HandlerThread? = null

    /**
     * Atomic because it is read and written from the caller, the callback thread and the
     * coroutine. It turns true only after codec start succeeds and false on stop or a fatal
     * onError.
     */
    private val running = AtomicBoolean(false)

    private val bufferPool = ConcurrentLinkedQueue<ByteBuffer>()

    private val MAX_POOL_SIZE = 10  // 最大可重用数量

    val mtx = Mutex()

    private var width: Int = 0
    private var height: Int = 0

    private var pause = false
    /**
     * Set with System.nanoTime() just before configure; -1 until the first start.
     */
    private var startTime: Long = -1
    private var requestKeyFrameCount = 0

    private var cameraErrorBytes: ByteArray? = null


    /**
     * Every method runs on the codec callback HandlerThread, not on the caller's thread.
     */
    interface EncodedVideoCallback {
        fun onEncodedVideo(data: ByteBuffer, info: MediaCodec.BufferInfo)
        fun onEncodedFormatChanged(mediaFormat: MediaFormat)
        fun onEncodedEndOfStream()
    }

    fun requestKeyFrame() {
        if (running.get()) {
            val params = Bundle()
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            // stop() on another thread may have released the codec since the check above.
            try {
                mMediaCodec.setParameters(params)
            } catch (e: IllegalStateException) {
                Log.w("CherrySip", "codec released: $e")
                return
            }
            Log.i("CherrySip", "request one keyframe!!!")
        } else {
            Log.w("CherrySip", "codec not running!")
        }
    }

    /**
     * When not running and no start left a callback thread, it returns early, so a second call
     * does nothing.
     */
    fun stop() {
        Log.d("CherrySip", "$encoderUid MediaCodec encoder stop")
        useSurface = false
        try {
            if (running.get()) {
                running.set(false)
                // Cancels the pending key-frame coroutine so it cannot call into a released codec.
                scope.cancel()

                try {
                    mMediaCodec.stop()
                } finally {
                    mMediaCodec.release()
                }
            } else {
                // Not running: return, unless a start failed (or the codec died) after its codec
                // and thread were made.
                if (codecCallbackThread == null) return
                mMediaCodec.release()
            }
        } catch (e: Exception) {
            // Errors are only logged, so the thread cleanup below still runs.
            Log.e("CherrySip", "stop error: $e")
        }

        val thread = codecCallbackThread
        if (thread != null) {
            // quitSafely lets callback messages already queued finish before the looper exits.
            thread.quitSafely()

            // 等待线程结束
            Log.d("CherrySip", "HandlerThread quitSafely() called.")
            try {
                // 阻塞等待线程，最多等待 500 毫秒
                thread.join(500)
                if (thread.isAlive) {
                    Log.w("CherrySip", "HandlerThread did not terminate in time.")
                } else {
                    Log.d("CherrySip", "HandlerThread terminated.")
                }
            } catch (e: InterruptedException) {
                Log.e("CherrySip", "Interrupted while joining HandlerThread", e)
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt()
            }
            // 取消引用
            codecCallbackThread = null
            codecHandler = null
        }
    }

    /**
     * Returns null instead of throwing when the codec is not executing, for example after stop.
     */
    fun getInputBuffer(idx: Int): ByteBuffer? {
        try {
            return mMediaCodec.getInputBuffer(idx)
        } catch (e: IllegalStateException) {
            Log.e("CherrySip", "getInputBuffer error: $e")
            return null
        }
    }

    /**
     * Microseconds since start, as MediaCodec expects; 2,500,000,000 ns elapsed gives 2,500,000.
     */
    fun getTimeStamp(): Long {
        return Math.abs(System.nanoTime() - startTime) / 1000
    }

    /**
     * Queues remaining() bytes of the caller's buffer, counted from offset 0 of the codec slot.
     * For example, a flipped 1280x720 I420 frame gives 1,382,400 bytes. Nothing is queued while
     * not running.
     */
    fun queueInputBuffer(idx: Int, byteBuffer: ByteBuffer) {
        if (!running.get()) {
            return
        }
        mMediaCodec.queueInputBuffer(idx, 0, byteBuffer.remaining(), getTimeStamp(), 0)
    }

    /**
     * Meant for surface input; the codec then emits a buffer flagged end-of-stream, which reaches
     * onEncodedEndOfStream.
     */
    fun signalEndOfInputStream() {
        try {
            mMediaCodec.signalEndOfInputStream()
            Log.i("CherrySip", "EOS signaled to encoder")
        } catch (e: Exception) {
            Log.e("CherrySip", "Failed to signal EOS", e)
        }
    }

    private fun beforeStart(): MediaFormat {
        // A fresh scope per start, because stop cancels the previous one.
        scope = CoroutineScope(Dispatchers.Default)
        width = config.width
        height = config.height

        Log.d(
            "CherrySip",
            "$encoderUid mediacodec encoder start! width=$width height=$height mimeType=${config.mimeType}"
        )

        // Fails with the platform's exception if no encoder supports the MIME type.
        mMediaCodec = MediaCodec.createEncoderByType(config.mimeType)
        val mediaFormat =
            MediaFormat.createVideoFormat(config.mimeType, config.width, config.height)

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.encodeBitRate)
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.encodeFrameRate)
        // Surface mode needs COLOR_FormatSurface for createInputSurface to work after configure.
        mediaFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            if (useSurface) MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
        )

        // MediaFormat takes this interval in seconds.
        mediaFormat.setInteger(
            MediaFormat.KEY_I_FRAME_INTERVAL, config.encodeFrameInterval
        )

        return mediaFormat
    }

    fun start(useSurface: Boolean = false, cb: EncodedVideoCallback): Surface? {
        this.useSurface = useSurface
        val mediaFormat = beforeStart()
        // setCallback must precede configure for MediaCodec's asynchronous mode, hence this order.
        codecCallbackThread = HandlerThread("CodecCallbackThread-${System.currentTimeMillis()}")
        codecCallbackThread!!.start()
        // Passing this handler to setCallback makes callbacks run on this thread.
        codecHandler = Handler(codecCallbackThread!!.looper)
        mMediaCodec.setCallback(object : MediaCodec.Callback() {
            // Left empty: surface mode feeds frames through the Surface, and buffer mode uses
            // indices the caller supplies.
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {

            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo
            ) {
                try {
                    val outputBuffer = codec.getOutputBuffer(index)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The copy is sized to info.size and flipped to position 0, so it outlives
                        // the codec buffer released in finally.
                        mPpsSps = ByteBuffer.allocateDirect(info.size)
                        mPpsSps!!.apply {
                            put(outputBuffer)
                            flip()  // 准备读取状态
                            cb.onEncodedVideo(this, info)
                        }
                    } else if (info.size > 0) {
                        if (info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                            // This buffer is valid only until releaseOutputBuffer in finally, so
                            // the callback must consume or copy it synchronously.
                            cb.onEncodedVideo(outputBuffer!!, info)
                        }
                    }
                    // The last buffer may carry data as well as the end-of-stream flag.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        cb.onEncodedEndOfStream()
                    }
                } catch (e: Exception) {
                    Log.e("CherrySip", "onOutputBufferAvailable error:$e")
                } finally {
                    try {
                        // In finally so every output buffer goes back to the codec even when the
                        // callback throws.
                        codec.releaseOutputBuffer(index, false)
                    } catch (e: Exception) {
                        Log.e("CherrySip", "releaseOutputBuffer error:$e")
                    }
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                // A fatal error ends running, so input and key-frame requests stop reaching the
                // dead codec; stop() still releases it.
                Log.e("CherrySip", "onError:$e")
                if (!e.isRecoverable && !e.isTransient) running.set(false)
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                Log.i("CherrySip", "encoder outputformat changed $format")
                // Forwards the encoder's output format to the caller.
                cb.onEncodedFormatChanged(format)
            }
        }, codecHandler)
        startTime = System.nanoTime()
        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

        encoderInputSurface = if (useSurface) {
            // createInputSurface must come after configure and before start.
            mMediaCodec.createInputSurface()
        } else {
            null
        }

        mMediaCodec.start()

        // If configure or start threw, running stays false and the thread already exists, a case
        // stop's else branch handles.
        running.set(true)

        // Requests key frames about one and two seconds after start; stop's scope.cancel ends this
        // early.
        scope.launch {
            // 启动后每秒请求一次关键帧，共两次
            for (i in 0..<2) {
                delay(1000L)
                requestKeyFrame()
            }
        }

        // Returns a Surface only in surface mode and null otherwise.
        return if (useSurface) {
            encoderInputSurface
        } else {
            null
        }
    }
}
