/*
 * Decodes H.264 packets onto a SurfaceView's surface through an asynchronous MediaCodec. decode
 * copies each packet into a pooled direct buffer and sends it into inputDataChannel. Meanwhile the
 * codec callback pushes free input slot indices into chnBufIdx. A coroutine loop launched in start
 * pairs one index with one packet, queues it and returns the buffer to the pool. Output frames are
 * released for rendering at the system time matching their presentation time. setConfig must run
 * before start, and start, stop and decode return early while useNativeDecoder is true.
 */
package com.evvonia.cherrysip.codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.SurfaceView
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logE
import com.evvonia.cherrysip.util.logI
import com.evvonia.cherrysip.util.logW
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch

class MediaCodecVideoDecoder {

    val decoderUid = UUID.randomUUID().toString()
    lateinit var config: VideoConfig
    var pause = false
    var name = ""
    private var started = false
    private var surfaceView: SurfaceView? = null
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Holds copied packets waiting for an input slot; up to 50 can queue before the send in decode
     * suspends its coroutine.
     */
    private var inputDataChannel = Channel<ByteBuffer>(50)
    /**
     * Free codec input slot indices from onInputBufferAvailable; trySend fails once 20 are already
     * waiting.
     */
    internal var chnBufIdx = Channel<Int>(20)
    var running = AtomicBoolean(false)
    private var useNativeDecoder = true
    lateinit var mMediaCodec: MediaCodec
    var startTime = -1L
    /**
     * Reusable direct buffers; the input loop returns each consumed buffer here only while fewer
     * than 50 are pooled.
     */
    private val bufferPool = ConcurrentLinkedQueue<ByteBuffer>()

    fun setConfig(
        cfg: VideoConfig,
        surfaceView: SurfaceView
    ) {
        this.surfaceView = surfaceView
        this.config = cfg
    }

    fun timeStamp(): Long {
        // Microseconds elapsed since startTime, e.g. 2,500,000,000 ns elapsed gives 2,500,000.
        return (abs((System.nanoTime() - startTime).toDouble()) / 1000).toLong()
    }

    fun start() {
        Log.d("CherrySip", "$decoderUid MediaCodec decoder start")
        if (useNativeDecoder) {
            return
        }
        mMediaCodec = MediaCodec.createDecoderByType("video/avc")
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            config.width,
            config.height
        )
        // 1024 * 1024 * 1.5 gives a 1,572,864-byte cap for one input packet.
        format.setInteger(
            MediaFormat.KEY_MAX_INPUT_SIZE,
            (1024 * 1024 * 1.5).roundToInt()
        )
        running.set(true)

        scope.launch {
            while (running.get()) {
                var inBuf: ByteBuffer? = null
                try {
                    // Get the next available input buffer index.
                    val index = chnBufIdx.receive()

                    val inputBuffer = mMediaCodec.getInputBuffer(index)

                    if (inputBuffer != null) {
                        // Get the next data packet to be processed.
                        inBuf = inputDataChannel.receive()
                        // Length is read before put, which advances inBuf's position to its limit.
                        val length = inBuf.remaining()

                        // Copy data directly to the codec's buffer.
                        inputBuffer.put(inBuf)

                        // Calculate presentation time and queue the buffer.
                        val currentTimeStamp = (abs((System.nanoTime() - startTime).toDouble()) / 1000).toLong()
                        // Presentation time is the elapsed microseconds at queueing, as timeStamp
                        // computes, not the timestamp passed to decode.
                        mMediaCodec.queueInputBuffer(index, 0, length, currentTimeStamp, 0)
                    } else {
                        logE("inputBuffer is null")
                    }
                } catch (e: ClosedReceiveChannelException) {
                    // Reached when stop closes the channels; the loop then ends because running is
                    // already false.
                    pause = true
                } catch (e: Exception) {
                    logE("decode other exception : " + e.message)
                }
                finally {
                    // This block is guaranteed to execute, even with 'continue' or an exception.
                    // It handles returning the buffer to the pool for reuse.
                    if (bufferPool.size < 50) { // Don't let the pool grow indefinitely.
                        inBuf?.clear()
                        inBuf?.let { bufferPool.offer(it) }
                    }
                }
            }
        }

        mMediaCodec.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                scope.launch {
                    try {
                        val result = chnBufIdx.trySend(index)
                        // trySend fails when 20 indices are pending or the channel is closed; the
                        // index is then only logged.
                        if (result.isFailure) logE("encoder input buffer channel error " + result.exceptionOrNull())
                    }catch (e: Exception) {
                        logE("Decoder onInputBufferAvailable error: ${e.message}")
                    }
                }
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo
            ) {
                logI("decoder ok 1 frame to render")
                // Maps presentation time back to the System.nanoTime clock, e.g. 40,000 us becomes
                // startTime + 40,000,000 ns, so the frame renders at that moment.
                val timestampNs = (info.presentationTimeUs * 1000L) + startTime
                mMediaCodec.releaseOutputBuffer(index, timestampNs)
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                logE("onError: ${e.message}")
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                logW("onOutputFormatChanged: $format")
            }
        })

        // Set before the codec starts, so the first queued packet's time counts from here.
        startTime = System.nanoTime()
        mMediaCodec.configure(format, surfaceView!!.holder.surface, null, 0)
        mMediaCodec.start()
        pause = false
    }

    fun stop() {
        logD("$decoderUid MediaCodec decoder stop")
        if (useNativeDecoder) return
        if (!running.get()) return
        try {
            // running is cleared before the channels close so the input loop exits instead of
            // waiting for another index.
            running.set(false)
            // Close the channels so pending receives in the input loop end.
            inputDataChannel.close()
            chnBufIdx.close()
            mMediaCodec.stop()
            mMediaCodec.release()
            surfaceView = null
            config.previewView = null
            pause = false
            started = false
            scope.cancel()
        } catch (e: Exception) {
            logE("stop mediacodec decoder error")
        }
    }

    fun decode(dataOrigin: ByteBuffer, size: Int, timestamp: Long) {
        if (useNativeDecoder || pause || !running.get()) return
        // Limit then rewind makes dataOrigin readable from byte 0 up to size.
        dataOrigin.limit(size);
        dataOrigin.rewind();

        // Recycle the buffer instead of creating a new one
        val buffer = bufferPool.poll()?.takeIf { it.capacity() >= size }?.apply { clear() }
            ?: ByteBuffer.allocateDirect(size)

        // Set the limit and put the data
        buffer.limit(size)
        // A pooled buffer smaller than size is dropped rather than reused, and a new direct buffer
        // of exactly size bytes is allocated instead.
        buffer.put(dataOrigin)
        buffer.flip() // Prepare buffer for reading by the input loop

        logD("decoder get one packet size=${buffer.remaining()} sz=$size")

        scope.launch {
            // send may suspend when 50 packets are queued, so it runs in its own coroutine and
            // decode returns at once.
            inputDataChannel.send(buffer)
        }
    }
}
