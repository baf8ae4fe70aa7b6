/*
 * Fans one producer stream out to up to two encoder input surfaces at a fixed, timer-driven frame
 * rate, all on one dedicated GL thread. start() builds that thread, the EGL context and the
 * external texture behind mInputSurfaceTexture. The first onFrameAvailable starts SafeRenderTask,
 * which calls drawFrame and reposts itself. drawFrame latches the newest image and draws it to
 * each target set through setTargetSurface1/2, stamping evenly spaced synthetic timestamps instead
 * of the producer's own. Every GL object is created, used and released through mGlHandler, so
 * start() must precede the other calls; release() is final because mReleased is never cleared.
 */
package com.evvonia.cherrysip.media

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.evvonia.cherrysip.grafika.gles.EglCore
import com.evvonia.cherrysip.grafika.gles.FullFrameRect
import com.evvonia.cherrysip.grafika.gles.OffscreenSurface
import com.evvonia.cherrysip.grafika.gles.Texture2dProgram
import com.evvonia.cherrysip.grafika.gles.WindowSurface
import com.evvonia.cherrysip.util.logD
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The instance is registered as the frame listener with mGlHandler. As a result, onFrameAvailable,
 * drawFrame and the render task all run on the same GL thread and share these fields without
 * locks.
 */
class VideoDistributor : SurfaceTexture.OnFrameAvailableListener {
    /**
     * Sets the target frame rate. Default is 20 FPS.
     */
    fun setTargetFrameRate(fps: Int) {
        // An fps of 0 throws ArithmeticException from the Long division. At 30 fps the interval
        // becomes 33 ms and 33,333,333 ns (truncated), making the drop threshold 66,666,666 ns.
        // Timestamps already issued are unchanged; only later advances use the new interval.
        mTargetFps = fps
        mFrameIntervalMs = 1000L / fps
        mFrameIntervalNs = 1_000_000_000L / fps
    }
    private val TAG: String = "VideoDistributor"

    private var mEglCore: EglCore? = null
    private var offscreenSurface: OffscreenSurface? = null
    private var mCodecSurface1: WindowSurface? = null
    private var mCodecSurface2: WindowSurface? = null

    private var mFullScreen: FullFrameRect? = null
    private var mTextureId: Int = 0
    /**
     * Holds the texture transform from the latest updateTexImage. It stays all zeros until a frame
     * is latched, and is reused whenever drawFrame runs without a new frame.
     */
    private val mSTMatrix = FloatArray(16)

    private var mGlThread: HandlerThread? = null
    private var mGlHandler: Handler? = null

    private val mFrameSyncObject = Object()
    /**
     * Assigned on the GL thread by the task start() posts, so it reads null until that task has
     * run.
     */
    var mInputSurfaceTexture: SurfaceTexture? = null
    private var source1: FullFrameRect? = null

    /**
     * 0 means no frame has arrived yet. It is set once from System.nanoTime() by the first
     * onFrameAvailable and never reset, so the render loop starts at most once per instance.
     */
    private var mRecordingStartTimeNs: Long = 0

    /**
     * Presentation time, in ns relative to mRecordingStartTimeNs, for the next drawn frame.
     * drawFrame adds one interval per draw, and the render task adds whole intervals when it drops
     * frames.
     */
    private var mNextGeneratedTimestampNs: Long = 0

    private var mFramesDropped: Long = 0

    private var frameCount: Long = 0

    /**
     * Reset to -1 each time a new surface2 is installed, so each such stream restarts its
     * timestamps from 0.
     */
    private var mScreenRecordingOffset: Long = -1

    // --- Frame Limiting Mechanism ---
    private var mTargetFps = 20
    private var mFrameIntervalMs = 1000L / mTargetFps
    /**
     * 1e9 / 20 = 50,000,000 ns at the default rate, reset by setTargetFrameRate. That makes the
     * drop threshold 100 ms.
     */
    private var mFrameIntervalNs = 1_000_000_000L / mTargetFps
    /**
     * Set by onFrameAvailable and consumed by drawFrame. While it is false the loop still draws,
     * repeating the last image, so the output rate follows the timer, not the producer.
     */
    private val mFrameAvailable = AtomicBoolean(false)

    // Drift correction: drop threshold
    private val mFrameDropThresholdFactor = 2 // Drop if drift > 2 * intervalNs
    private val mFrameDropThresholdNs: Long
        get() = mFrameIntervalNs * mFrameDropThresholdFactor

    /**
     * Holds the owner only weakly, so the endlessly reposted task does not keep the distributor
     * reachable.
     */
    private val mRenderTask = SafeRenderTask(this)
    private val mReleased = AtomicBoolean(false)
    /**
     * True from the first frame until release(); the render task checks it both before drawing and
     * before reposting.
     */
    private val mIsRendering = AtomicBoolean(false)
    fun start (){

        mGlThread = HandlerThread("VideoDistributor_GL_Thread")
        mGlThread!!.start()
        mGlHandler = Handler(mGlThread!!.looper)

        // 在GL线程初始化EGL和纹理
        mGlHandler!!.post(Runnable {

            mEglCore = EglCore(null, EglCore.FLAG_RECORDABLE)

            // A 1x1 pbuffer gives the context a current surface before any encoder surface exists.
            // This is needed to create the texture and later to call updateTexImage.
            offscreenSurface = OffscreenSurface(mEglCore, 1, 1)
            offscreenSurface!!.makeCurrent()

            // 创建FullFrameRect和纹理
            mFullScreen = FullFrameRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT))
            mTextureId = mFullScreen!!.createTextureObject()

            mInputSurfaceTexture = SurfaceTexture(mTextureId)

            // 设置OnFrameAvailableListener，当有新帧时唤醒GL线程
            mInputSurfaceTexture!!.setOnFrameAvailableListener(this@VideoDistributor, mGlHandler)

            logD( "videoDistributor create ok")
        })
    }


    fun setTargetSurface1(surface: Surface?, releaseSurface: Boolean = false){
        // This task is queued after start()'s setup on the same looper, so mEglCore exists when
        // the WindowSurface is built. Calling before start() throws on mGlHandler!!. Any previous
        // surface1 is released first, so the slot never holds two.
        mGlHandler!!.post {
            if (surface != null){
                if (mCodecSurface1 != null) {
                    mCodecSurface1!!.release()
                }
                logD("set Target surface1")
                mCodecSurface1 = WindowSurface(mEglCore, surface, releaseSurface)
            }
            else {
                // stop push
                logD("release surface1")
                if (mCodecSurface1 != null) {
                    mCodecSurface1!!.release()
                }
                mCodecSurface1 = null
            }
        }
    }


    fun setTargetSurface2(surface: Surface?, releaseSurface: Boolean = false){
        // Follows the same replace-or-clear rule as setTargetSurface1. In addition, a new surface
        // resets the time origin so its timestamps restart at 0.
        mGlHandler!!.post {
            if (surface != null){
                if (mCodecSurface2 != null) {
                    mCodecSurface2!!.release()
                }
                logD("set Target surface2")
                mCodecSurface2 = WindowSurface(mEglCore, surface, releaseSurface)
                mScreenRecordingOffset = -1
            }
            else {
                // stop push
                logD("release surface2")
                if (mCodecSurface2 != null) {
                    mCodecSurface2!!.release()
                }
                mCodecSurface2 = null
            }
        }
    }

    // GL线程渲染帧循环现在完全由 OnFrameAvailableListener 和 mRenderTask 控制

    private fun drawFrame() {
        // compareAndSet consumes the flag once. Several arrivals between draws collapse into one
        // updateTexImage, which latches only the newest image.
        if (mFrameAvailable.compareAndSet(true, false)) {
            try {
                if (offscreenSurface != null) {
                    // updateTexImage needs a current context. The previous draw left an encoder
                    // surface current, and that surface may have been released since.
                    offscreenSurface!!.makeCurrent()
                }
                mInputSurfaceTexture!!.updateTexImage()
                mInputSurfaceTexture!!.getTransformMatrix(mSTMatrix)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating texture image", e)
            }
        }

        // This is a synthetic timestamp: at 20 fps frames are stamped 0, 50,000,000, 100,000,000
        // ns and so on, regardless of when the producer delivered them.
        val eventTimeNs = mNextGeneratedTimestampNs


        if (mCodecSurface1 != null) {

            try {
                mCodecSurface1!!.makeCurrent()

                // Each target has its own size, so the viewport is reset after making that surface
                // current.
                GLES20.glViewport(
                    0, 0, mCodecSurface1!!.getWidth(), mCodecSurface1!!.getHeight()
                )
                if (mFullScreen != null) {
                    mFullScreen!!.drawFrame(mTextureId, mSTMatrix)
                }
                // The presentation time applies to the buffer posted by the following swapBuffers,
                // so it must be set first.
                mCodecSurface1!!.setPresentationTime(eventTimeNs)
                mCodecSurface1!!.swapBuffers()
            } catch (e: Exception) {
                Log.e(TAG, "error render", e)
            }
        }


        if (mCodecSurface2 != null) {

            // -1 means the origin is unset (the first frame's own time is 0). The first timestamp
            // drawn after surface2 is set becomes its origin, so its stream starts near 0 however
            // long surface1 has run.
            if (mScreenRecordingOffset == -1L){
                mScreenRecordingOffset = eventTimeNs
            }

            try {
                mCodecSurface2!!.makeCurrent()

                GLES20.glViewport(
                    0, 0, mCodecSurface2!!.getWidth(), mCodecSurface2!!.getHeight()
                )

                if (mFullScreen != null) {
                    mFullScreen!!.drawFrame(mTextureId, mSTMatrix)
                }

                // Example: if surface2 was installed when eventTimeNs was 5,000,000,000, its
                // frames are stamped 0, 50,000,000 and so on at 20 fps.
                mCodecSurface2!!.setPresentationTime(eventTimeNs - mScreenRecordingOffset)
                mCodecSurface2!!.swapBuffers()
            } catch (e: Exception) {
                Log.e(TAG, "error render", e)
            }
        }

        frameCount++

        mNextGeneratedTimestampNs += mFrameIntervalNs
    }
    fun release() {
        if (mReleased.getAndSet(true)) return

        // 1. 停止调度
        mIsRendering.set(false)
        // Clearing mIsRendering as well as removing the queued task stops a run already in
        // progress from reposting itself.
        mGlHandler?.removeCallbacks(mRenderTask)

        // 2. 等待 GL 线程释放资源
        val latch = CountDownLatch(1)

        // Cleanup runs on the GL thread, where the context lives. The surfaces and GL objects are
        // released before mEglCore, which they depend on.
        mGlHandler?.post {
            try {
                mInputSurfaceTexture?.setOnFrameAvailableListener(null, null)
                mCodecSurface1?.release(); mCodecSurface1 = null
                mCodecSurface2?.release(); mCodecSurface2 = null
                offscreenSurface?.release();
                offscreenSurface = null
                mInputSurfaceTexture?.release(); mInputSurfaceTexture = null
                mFullScreen?.release(true); mFullScreen = null
                source1?.release(true); source1 = null
                mEglCore?.release(); mEglCore = null
            } finally {
                latch.countDown()
            }
        }

        try {
            // Waits at most 2 s, then quits the thread whether or not cleanup finished. This must
            // be called off the GL thread: on it, the wait would block the very thread that has to
            // run the cleanup until the timeout.
            latch.await(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }

        // 3. 退出 HandlerThread
        mGlHandler?.let {
            // quitSafely still delivers messages that are already due, so a cleanup task that has
            // not yet run is still processed.
            it.looper?.quitSafely()
        }
        mGlHandler = null
        mGlThread?.quitSafely(); mGlThread = null
    }
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        mFrameAvailable.set(true)

        // Only the first frame starts the loop; later frames just raise the flag that drawFrame
        // consumes.
        if (mRecordingStartTimeNs == 0L) {
            // First frame: establish the recording start time and the initial time base for render task.
            // mNextGeneratedTimestampNs should be 0, representing the first frame's relative time.
            mRecordingStartTimeNs = System.nanoTime()
            
            mNextGeneratedTimestampNs = 0
            mFramesDropped = 0
            frameCount = 0
            Log.d(TAG, "First frame arrived. Starting render loop at time base: $mRecordingStartTimeNs")


            mIsRendering.set(true)
            // The task reposts itself after every run, so this single post drives all further
            // drawing.
            mGlHandler?.post(mRenderTask) // Start the render task.
        }

    }


    /**
     * Safe, time-corrected runnable for GL Thread.
     */
    class SafeRenderTask(owner: VideoDistributor) : Runnable {
        private val weakOwner = WeakReference(owner)

        override fun run() {
            val self = weakOwner.get() ?: return
            // Returning here without reposting is what ends the loop after release, or if the loop
            // was never started.
            if (self.mReleased.get() || !self.mIsRendering.get() || self.mRecordingStartTimeNs == 0L) {
                return
            }
            
            // --- 1. Drift-Based Catching Up Logic (Frame Skipping) ---
            // Handles large delays by dropping frames.
            val currentTimeNs = System.nanoTime()
            val absoluteTargetTimeNs = self.mRecordingStartTimeNs + self.mNextGeneratedTimestampNs
            val drift = currentTimeNs - absoluteTargetTimeNs

            // The comparison is strict: at 20 fps a drift of exactly 100 ms drops nothing. With a
            // drift of 230 ms, framesToDrop = 230,000,000 / 50,000,000 = 4, so the timestamp jumps
            // 200 ms and drawFrame then adds one more interval.
            if (drift > self.mFrameDropThresholdNs) { // System lagged beyond threshold (2 * interval)
                val framesToDrop = drift / self.mFrameIntervalNs
                Log.w(self.TAG, "System stalled. Catching up by dropping $framesToDrop frame(s). Drift: ${drift / 1_000_000}ms")
                
                // Skip frames by advancing the base time
                self.mFramesDropped += framesToDrop
                self.mNextGeneratedTimestampNs += framesToDrop * self.mFrameIntervalNs
                
                // Render the very next frame immediately to catch up to the target time
                self.drawFrame()
                
            } else {
                // No significant delay, render the normal next frame
                self.drawFrame()
            }

            // --- 2. Schedule the next frame ---
            // Calculate the delay required to hit the *next* generated timestamp target,
            // aiming for the absolute time target.
            
            val optimalDelayNs = (self.mRecordingStartTimeNs + self.mNextGeneratedTimestampNs) - System.nanoTime()

            val minDelayMs = 1L // Minimum delay to yield control

            // Division truncates toward zero, so 49.9 ms becomes 49. A target already passed gives
            // 0 or less, which the clamp below raises to 1 ms.
            val optimalDelayMs = optimalDelayNs / 1_000_000
            
            val adaptiveDelayMs = maxOf(minDelayMs, optimalDelayMs) // Use the clamped value

            // Rechecked after drawing because release() on another thread can change these flags
            // while this run is in progress.
            if (self.mIsRendering.get() && !self.mReleased.get()) {
                self.mGlHandler?.postDelayed(this, adaptiveDelayMs)
            }
        }
    }
}
