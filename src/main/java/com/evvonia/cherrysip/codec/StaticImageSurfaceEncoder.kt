/*
 * Turns a bitmap from the provider into a compressed video stream by redrawing it onto a
 * MediaCodec input surface and handing every encoded output buffer to the listener. The
 * constructor sets up the codec for surface input. start() launches two HandlerThreads: one
 * redraws the bitmap on a timer, and the other keeps draining encoder output. Both loops repost
 * themselves while the volatile isEncoding flag is set. stop() clears the flag, shuts down the
 * draw thread first, and then stops and releases the codec and surface on the encoder thread.
 */
package com.evvonia.cherrysip.codec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.evvonia.cherrysip.util.logI
import java.io.IOException
import java.nio.ByteBuffer

class StaticImageSurfaceEncoder(
    /**
     * 应该是一个 Provider 函数，用于生成并提供位图。
     */
    private val imageProvider: () -> Bitmap,
    width: Int,
    height: Int,
    bitrate: Int,
    mimeType: String,
    private val frameRate: Int = 2, // 默认每秒绘制 2 帧
    private val listener: OnEncodedDataReadyListener?
) {
    companion object {
        private const val TAG = "StaticImageSurfaceEncoder"
        private const val I_FRAME_INTERVAL = 1 // 关键帧间隔 1 秒
    }

    private var mediaCodec: MediaCodec? = null
    private var inputSurface: Surface? = null

    // --- 编码线程和绘制循环相关 ---
    private var encoderThread: HandlerThread? = null
    private var encoderHandler: Handler? = null
    private var drawThread: HandlerThread? = null
    private var drawHandler: Handler? = null
    /**
     * Written by the caller of start/stop and read on both worker threads, so it must stay
     * volatile for the loops to see a stop.
     */
    @Volatile private var isEncoding = false
    /**
     * Every frame is scaled to fill the whole width by height area, whatever size the bitmap is.
     */
    private val imageBounds = Rect(0, 0, width, height)

    init {
        try {
            mediaCodec = MediaCodec.createEncoderByType(mimeType)
            val format = MediaFormat.createVideoFormat(mimeType, width, height)
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
            mediaCodec!!.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface must be created after configure and before start, which is why it
            // is done here.
            inputSurface = mediaCodec!!.createInputSurface()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to create or configure MediaCodec", e)
        }
    }

    fun start() {
        // Covers a repeated start, and an init that failed with IOException and left the codec
        // null.
        if (isEncoding || mediaCodec == null) return

        // 1. 为编码器输出启动一个线程
        encoderThread = HandlerThread("EncoderOutputThread").apply { start() }
        encoderHandler = Handler(encoderThread!!.looper)

        // 2. 为绘制帧启动另一个线程
        drawThread = HandlerThread("DrawFrameThread").apply { start() }
        drawHandler = Handler(drawThread!!.looper)

        // The codec is started before either loop is posted, so the first draw and drain see a
        // running codec.
        mediaCodec!!.start()
        isEncoding = true

        // 3. 开始编码器输出的排空
        encoderHandler!!.post { drainEncoder() }

        // 4. 开始绘制输入帧的循环
        drawHandler!!.post { drawFrame() }

        logI("Static image surface encoding started.")
    }

    private fun drawFrame() {
        if (!isEncoding) return

        var canvas: Canvas? = null
        try {
            // Locking with a null rect claims the whole surface, and the provider is called again
            // on every frame.
            canvas = inputSurface?.lockCanvas(null)
            val bmp = imageProvider()
            canvas?.drawBitmap(bmp, null, imageBounds, null)
        } finally {
            // The canvas is posted only if the lock succeeded, even when drawing throws.
            if (canvas != null) {
                inputSurface?.unlockCanvasAndPost(canvas)
            }
        }

        // Integer division sets the period: frameRate 2 gives 500 ms, and 30 gives 33 ms.
        drawHandler!!.postDelayed({ drawFrame() }, 1000L / frameRate)
    }


    private fun drainEncoder() {
        if (!isEncoding) return

        val bufferInfo = MediaCodec.BufferInfo()
        // Waits up to 10 ms (the value is in microseconds) for the first buffer, then takes any
        // further ready buffers without waiting. Negative status codes end the loop.
        var outBufIndex = mediaCodec!!.dequeueOutputBuffer(bufferInfo, 10000L)

        while (outBufIndex >= 0) {
            val buffer = mediaCodec!!.getOutputBuffer(outBufIndex)
            // The buffer is released right after this call, so listeners must copy what they need
            // before returning.
            listener?.onEncodedDataReady(buffer, bufferInfo)
            mediaCodec!!.releaseOutputBuffer(outBufIndex, false)
            outBufIndex = mediaCodec!!.dequeueOutputBuffer(bufferInfo, 0)
        }

        if (isEncoding) {
            encoderHandler!!.post { drainEncoder() }
        }
    }

    fun stop() {
        if (!isEncoding) return
        isEncoding = false

        // Drops the pending delayed drawFrame so no new frame is scheduled.
        drawHandler?.removeCallbacksAndMessages(null)

        // Posting to the draw thread lets any drawFrame in progress finish before that thread
        // quits. The inner post puts codec release behind any queued drain on the encoder thread.
        drawHandler?.post {
            drawThread?.quitSafely()
            drawThread = null
            drawHandler = null
            Log.d(TAG, "DrawThread has been stopped.")
            encoderHandler?.post {
                Log.d(TAG, "Stopping MediaCodec and EncoderThread...")

                encoderHandler?.removeCallbacksAndMessages(null)
                try {
                    mediaCodec?.stop()
                    mediaCodec?.release()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Error while stopping MediaCodec.", e)
                } finally {
                    mediaCodec = null
                    inputSurface?.release()
                    inputSurface = null
                }
                encoderThread?.quitSafely()
                encoderThread = null
                encoderHandler = null

                Log.d(TAG, "Static image surface encoding stopped completely.")
            }
        }
    }


    fun requestKeyFrame() {

    }


    fun interface OnEncodedDataReadyListener {
        fun onEncodedDataReady(data: ByteBuffer?, bufferInfo: MediaCodec.BufferInfo)
    }
}
