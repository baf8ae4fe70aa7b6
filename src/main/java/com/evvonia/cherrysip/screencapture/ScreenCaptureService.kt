/*
 * Runs screen capture as a foreground service. An ACTION_START intent carries the projection
 * permission result; the service then starts a VideoDistributor, moves to the foreground, obtains
 * a MediaProjection and reports success or failure through the supplied ResultReceiver. A bound
 * client reaches the service through LocalBinder and calls startRecordingWithPreview. That call
 * mirrors the screen into a VirtualDisplay that draws onto the distributor's input surface
 * texture, and can also start playback audio capture on an IO coroutine. Each caller adds a config
 * and callback pair to a shared list: the first start builds the pipeline, later starts reuse it,
 * and start, audio and projection-stop events fan out to the registered callbacks until
 * stopRecording or onDestroy tears everything down.
 */
package com.evvonia.cherrysip.screencapture

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ResultReceiver
import android.util.Log
import android.view.Surface

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.evvonia.cherrysip.media.VideoDistributor
import com.evvonia.cherrysip.util.logD

import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The capture pipeline lives in nullable fields that startRecordingWithPreview fills and
 * stopRecording or onDestroy clear. ACTION_START must succeed before startRecordingWithPreview is
 * called, because that method dereferences mediaProjection and videoDistributor with !!.
 */
class ScreenCaptureService : Service()
{
    private val TAG: String = "ScreenCaptureService"

    //for binder
    private lateinit var binder: LocalBinder
    /**
     * Holds the service only weakly, so a binder kept by a client does not keep the service
     * reachable. getService returns null once the service has been collected.
     */
    class LocalBinder(service: ScreenCaptureService) : Binder() {
        private val serviceRef = WeakReference(service)
        fun getService(): ScreenCaptureService? = serviceRef.get()
    }

    //for thread
    private lateinit var serviceThread: HandlerThread
    /**
     * Handler on serviceThread. The projection and virtual display callbacks are delivered on it,
     * so MediaProjectionCallbackHandler.onStop runs off the main thread.
     */
    private lateinit var serviceHandler: Handler

    //for notification
    private val NOTIFICATION_CHANNEL_ID = "screen_share_service_channel"
    /**
     * Id passed to startForeground. stopRecording removes this notification through
     * stopForeground.
     */
    private val NOTIFICATION_ID = 101

    private lateinit var mediaProjectionManager: MediaProjectionManager
    private var mediaProjection: MediaProjection? = null
    private var mediaProjectionCallback: MediaProjection.Callback? = null
    private var virtualDisplayCallback: VirtualDisplay.Callback? = null
    var virtualDisplay: VirtualDisplay? = null
    private var displaySurface: Surface? = null
    private var videoDistributor: VideoDistributor? = null

    private var audioRecord: AudioRecord? = null
    private var audioRecordJob: Job? = null
    /**
     * Receives each audio chunk read by the capture coroutine; startRecordingWithPreview installs
     * one that forwards to every registered callback. The ByteBuffer handed over is cleared and
     * may go back into bufferPool as soon as onData returns, so a receiver must copy any bytes it
     * keeps.
     */
    var audioDataCallback: ScreenCaptureManager.AudioPlaybackDataCallback? = null

    // Reusable direct buffers for captured audio data
    private val bufferPool = ConcurrentLinkedQueue<ByteBuffer>()
    /**
     * Checked only when a freshly allocated buffer is offered to the pool; buffers taken from the
     * pool are put back without this check.
     */
    private val MAX_POOL_SIZE = 10

    companion object
    {
        // Lives in the companion, so every instance shares it. createAudioRecord sets it, and it
        // serves as both the AudioRecord buffer size and the length of each read.
        var bufferSize: Int = 0

        const val ACTION_START = "com.evvonia.cherrysip.SCREEN_SHARE_SERVICE_START"
        const val ACTION_STOP = "com.evvonia.cherrysip.ACTION_STOP_CAPTURE"
        // Extras read for ACTION_START: the permission result code and data, the RecordingConfig
        // that supplies the notification text, and the receiver that is told whether start-up
        // worked.
        const val EXTRA_RESULT_DATA = "com.evvonia.cherrysip.RESULT_DATA"
        const val EXTRA_RESULT_CODE = "com.evvonia.cherrysip.RESULT_CODE"
        const val EXTRA_RESULT_RECEIVER = "com.evvonia.cherrysip.RESULT_RECEIVER"
        const val EXTRA_RESULT_CONFIG = "com.evvonia.cherrysip.RESULT_CONFIG"

        // ResultReceiver result codes
        const val RESULT_CODE_INIT_FAILED = 0
        // Codes sent to the ResultReceiver; the failure code carries an "errorMessage" string in
        // its Bundle.
        const val RESULT_CODE_INIT_SUCCESS = 1
    }

    /**
     * Only logs when the display stops; resume and pause defer to the base class.
     */
    private class VirtualDisplayCallbackHandler : VirtualDisplay.Callback()
    {
        override fun onResumed() {
            super.onResumed()
        }

        override fun onPaused() {
            super.onPaused()
        }

        override fun onStopped() {
            super.onStopped()
            Log.i("ScreenCaptureService", "Virtual Display Stopped")
        }
    }

    /**
     * Drops the reference without calling stop, because it is used from the projection's own
     * onStop, when the projection is already ending.
     */
    private fun clearMediaProjection()
    {
        mediaProjection = null
    }

    // Copy-on-write: the audio job iterates it on its IO thread while the main thread changes it.
    private var callBacks: MutableList<Pair<ScreenCaptureManager.RecordingConfig,
            ScreenCaptureManager.RecordingCallback>> = CopyOnWriteArrayList()

    /**
     * Returns a copy, so iterating the result is unaffected by later adds or removals.
     */
    private fun getCallbacksSnapshot():
        List<Pair<ScreenCaptureManager.RecordingConfig,
            ScreenCaptureManager.RecordingCallback>>
    {
        return callBacks.toList()
    }

    private class MediaProjectionCallbackHandler(service: ScreenCaptureService) : MediaProjection.Callback()
    {
        private val serviceRef = WeakReference(service)

        //MediaProjection is Stop
        override fun onStop() {
            // The service forgets the projection. If a recording had started, each registered
            // callback is told it stopped and receives outputFilePath and outputFileName joined by
            // '/'.
            super.onStop()
            serviceRef.get()?.let {
                Log.i("ScreenCaptureService", "MediaProjection Stopped!")
                it.clearMediaProjection()
                if(it.isRecording())
                {
                    val tmpCallbacks = it.getCallbacksSnapshot()
                    logD("media projection stop, callback size: " + tmpCallbacks.size)
                    for (callback in tmpCallbacks)
                    {
                        callback.second.onRecordingStopped(
                            callback.first.outputFilePath + '/' + callback.first.outputFileName
                        )
                    }
                }
            }
        }

        override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
            super.onCapturedContentVisibilityChanged(isVisible)
        }

        override fun onCapturedContentResize(width: Int, height: Int) {
            super.onCapturedContentResize(width, height)
        }
    }

    /**
     * Routes the share output to the distributor's first target. It does nothing before
     * ACTION_START creates the distributor or after stopRecording releases it.
     */
    fun setScreenshareSurface(surface: Surface?)
    {
        videoDistributor?.setTargetSurface1(surface)
    }

    /**
     * Same as setScreenshareSurface, but for the distributor's second target.
     */
    fun setScreenRecordingSurface(surface: Surface?)
    {
        videoDistributor?.setTargetSurface2(surface)
    }

    /**
     * Removes only the first pair whose config is not a screen recording. Removing inside the loop
     * works with the copy-on-write list because its iterator walks the array as it was when the
     * loop began, and break ends the loop at once. Capture keeps running even if the list becomes
     * empty.
     */
    fun removeShareCallback()
    {
        for((index, value) in callBacks.withIndex())
        {
            if(!value.first.isScreenRecording)
            {
                callBacks.removeAt(index)
                break
            }
        }

    }

    /**
     * Mirror of removeShareCallback, for the first pair whose config is a screen recording.
     */
    fun removeRecordingCallback()
    {
        for((index, value) in callBacks.withIndex())
        {
            if(value.first.isScreenRecording)
            {
                callBacks.removeAt(index)
                break
            }
        }
    }

    //调用之前，确保权限已经申请成功
    //必须是一个foregroundservice
    @RequiresApi(Build.VERSION_CODES.Q)
    fun startRecordingWithPreview(config: ScreenCaptureManager.RecordingConfig,
                                  callback: ScreenCaptureManager.RecordingCallback)
    {
        //add callback
        callBacks.add(Pair(config, callback))
        Log.i(TAG, "service startRecording")
        // A later caller reuses the running projection and display. Its pair is already in the
        // list, so it also receives audio chunks, but its own width, height, dpi and audiofmt are
        // not applied.
        if(currentIsRecording)
        {
            logD("recording already start reuse mediaprojection")
            callback.onRecordingStarted()
            return
        }
        currentIsRecording = true
        mediaProjectionCallback = MediaProjectionCallbackHandler(this)
        // Registered before createVirtualDisplay, because recent Android versions throw if a
        // projection creates a display without a registered callback. The !! fails if ACTION_START
        // never assigned a projection.
        mediaProjection!!.registerCallback(mediaProjectionCallback!!, serviceHandler)
        //create virtualdisplay
        Log.i(TAG, "create virtualDisplay width=" + config.width + " height:" + config.height + " dpi:" + config.dpi)
        // Sizes the texture's buffers to the capture size, so frames arrive at config.width by
        // config.height rather than at the texture's default size.
        videoDistributor?.mInputSurfaceTexture?.setDefaultBufferSize(config.width, config.height)
        virtualDisplayCallback = VirtualDisplayCallbackHandler()
        // The Surface that wraps the distributor's input texture is kept in displaySurface so
        // teardown can release it. Display callbacks run on serviceHandler.
        virtualDisplay = mediaProjection!!.createVirtualDisplay("ScreenCaptrue",
                                                                config.width,
                                                                config.height,
                                                                config.dpi,
                                                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                                                Surface(videoDistributor!!.mInputSurfaceTexture!!).also { displaySurface = it },
                                                                virtualDisplayCallback!!,
                                                                serviceHandler)


        val audiofmt = config.audiofmt
        // Audio is optional. A null audiofmt skips it, and a SecurityException is only logged, so
        // video capture still runs and every callback still gets onRecordingStarted.
        if(audiofmt != null)
        {
            try {
                //for audio
                logD("create Audio Record")
                this.createAudioRecord(
                    audiofmt,
                    ScreenCaptureManager.AudioPlaybackDataCallback { data ->
                        for(callback in callBacks)
                        {
                            callback.second.onRecordingAudioData(data)
                        }
                    }
                )
            }catch (s: SecurityException)
            {
                Log.e(TAG, "createAudioRecord error: $s")
            }

        }
        // Runs after the display and audio are set up, so callbacks learn of the start only once
        // frames can flow.
        for(callback in callBacks)
        {
            callback.second.onRecordingStarted()
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Prepares everything that does not depend on the permission result. The notification channel
     * must exist before startForeground uses it in onStartCommand.
     */
    override fun onCreate()
    {
        super.onCreate()
        binder = LocalBinder(this)
        createNotificationChannel()
        serviceThread = HandlerThread("ScreenRecordingServiceThread", 5)
        serviceThread.start()
        serviceHandler = Handler(serviceThread.getLooper())
        mediaProjectionManager = applicationContext.getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Cancels the audio read loop before the projection it captures through is stopped.
        stopAudioCapture()
        videoDistributor?.release()
        videoDistributor = null
        virtualDisplay?.release()
        virtualDisplay = null
        displaySurface?.release()
        displaySurface = null
        virtualDisplayCallback = null
        mediaProjection?.stop()
        mediaProjection = null
        mediaProjectionCallback = null
        callBacks.clear()
        serviceThread.quit()
    }


    /**
     * Only ACTION_START does any work. Any other action or a null intent just returns
     * START_NOT_STICKY, so the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        when(intent?.action)
        {
            ACTION_START ->
            {
                Log.i(TAG, "ACTION_START")
                val tresultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, -1) ?: 0
                val tresultData = intent?.getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
                val tconfig = intent?.getParcelableExtra<ScreenCaptureManager.RecordingConfig>(EXTRA_RESULT_CONFIG)
                val treceiver = intent?.getParcelableExtra<ResultReceiver>(EXTRA_RESULT_RECEIVER)

                // On failure the service stops itself and the receiver gets
                // RESULT_CODE_INIT_FAILED.
                if (tresultCode != Activity.RESULT_OK || tresultData == null)
                {
                    Log.i(TAG, "get permission error, resultCode: $tresultCode, resultData: $tresultData")
                    stopSelf()
                    treceiver?.send(
                        RESULT_CODE_INIT_FAILED,
                        Bundle().apply { putString("errorMessage", "Failed to get permission") })
                    return Service.START_NOT_STICKY
                }
                else
                {
                    Log.i(TAG, "Start foreground!!!!")
                    // The distributor is created before any display can target its texture.
                    // tconfig!! throws if the config extra is missing. The service is moved to the
                    // foreground before getMediaProjection, which recent Android versions require.
                    videoDistributor = VideoDistributor()
                    videoDistributor!!.start()
                    startForeground(NOTIFICATION_ID, createNotification(tconfig!!))
                    mediaProjection = mediaProjectionManager.getMediaProjection(tresultCode, tresultData)
                    // Success is sent only once the projection exists, so a client may call
                    // startRecordingWithPreview after receiving RESULT_CODE_INIT_SUCCESS.
                    treceiver?.send(RESULT_CODE_INIT_SUCCESS, Bundle.EMPTY)
                }
            }
        }
        return Service.START_NOT_STICKY
    }

    private var currentIsRecording = false
    fun isRecording() = currentIsRecording

    /**
     * Builds an AudioRecord that captures other apps' playback through the projection instead of a
     * microphone. It then reads the record on an IO coroutine until the job is cancelled, the
     * record leaves the recording state, or a read returns no data. It returns without effect when
     * there is no projection.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun createAudioRecord(afmt: AudioFormat, dataCallback: ScreenCaptureManager.AudioPlaybackDataCallback)
    {
        if (mediaProjection == null)
        {
            Log.e(TAG, "MediaProjection is null for audio playback record")
            return
        }
        audioDataCallback = dataCallback

        Log.i(TAG, "create Audio Record!!!!")

        // Capture playback audio of media, game and unknown usages
        val config = AudioPlaybackCaptureConfiguration.Builder(mediaProjection!!)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()

        // Room for 20 ms of audio, doubled, as bytes per second times 20 / 1000 times 2. Example:
        // 48000 Hz stereo 16-bit gives 48000 × 2 × 2 × 20 / 1000 = 3840, doubled to 7680. The
        // platform minimum wins if it is larger. Any encoding other than 8-bit is counted as 2
        // bytes per sample.
        var tbufferSize = (afmt.sampleRate * afmt.channelCount * (if (afmt.encoding == AudioFormat.ENCODING_PCM_8BIT) 1 else 2) * 20 / 1000) * 2
        bufferSize = Math.max(tbufferSize, AudioRecord.getMinBufferSize(afmt.sampleRate, afmt.channelMask, afmt.encoding))


        try
        {
            // When this throws, audioRecord is left unassigned and the method returns before any
            // reading starts.
            audioRecord = AudioRecord.Builder().setAudioFormat(afmt).setBufferSizeInBytes(bufferSize).setAudioPlaybackCaptureConfig(config).build()
        }
        catch (e: UnsupportedOperationException)
        {
            Log.e(TAG, "Failed to create AudioRecord for playback capture", e)
            // As for a SecurityException, video capture goes on without audio.
            return
        }
        audioRecord?.startRecording()
        // Uses its own scope rather than one tied to the service, so only audioRecordJob.cancel in
        // stopAudioCapture ends the loop early.
        this.audioRecordJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // A single array is reused for every read, and each chunk is copied out of it into a
            // direct ByteBuffer.
            val buf = ByteArray(bufferSize)
            try {
                while (isActive && audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    // Blocking read of up to bufferSize bytes. Zero, a negative error code or a
                    // missing record sends control to the else branch, which ends the loop.
                    val bytesRead = audioRecord?.read(buf, 0, bufferSize) ?: -1
                    if (bytesRead > 0)
                    {
                        // With no receiver, the chunk is dropped before any buffer is taken from
                        // the pool.
                        if(audioDataCallback == null) continue;
                        var byteBuffer: ByteBuffer? = null
                        var reused = false
                        val pooledBuffer = bufferPool.poll()
                        // A pooled buffer is used only if it can hold this chunk. A smaller one is
                        // dropped, since it is never offered back.
                        if (pooledBuffer != null && pooledBuffer.capacity() >= bytesRead) {
                            byteBuffer = pooledBuffer
                            byteBuffer.clear() // 清空缓冲区准备写入新数据
                            reused = true
                        } else {
                            byteBuffer = ByteBuffer.allocateDirect(bytesRead)
                        }
                        // After put and flip the buffer has position 0 and limit bytesRead, so the
                        // receiver sees exactly this chunk.
                        byteBuffer.put(buf, 0, bytesRead)
                        byteBuffer.flip()  // 切换到读模式

                        audioDataCallback?.onData(byteBuffer)

                        // Reused buffers always return to the pool. New ones are pooled only while
                        // fewer than MAX_POOL_SIZE are waiting.
                        if (reused)
                        {
                            byteBuffer?.clear()
                            bufferPool.offer(byteBuffer)
                        }
                        else
                        {
                            if(byteBuffer != null && !reused && bufferPool.size < MAX_POOL_SIZE)
                            {
                                byteBuffer.clear()
                                bufferPool.offer(byteBuffer)
                            }
                        }
                    } else {
                        Log.e(TAG, "Failed to read audio data from AudioRecord")
                        break
                    }
                }
                Log.i(TAG, " recording job done! isRecording=$currentIsRecording recordingState=${audioRecord?.recordingState}")
            } catch (ex: Exception) {
                Log.e(TAG, "audio capture ended by an error", ex)
            }
        }
    }

    /**
     * Cancelling stops the loop at its next isActive check. Stopping and releasing the record
     * happen on an IO coroutine, so audioRecord and audioRecordJob are cleared some time after
     * this returns.
     */
    fun stopAudioCapture() {
        audioRecordJob?.cancel() // Cancel the coroutine job that reads from AudioRecord

        // stop/release AudioRecord in the background
        GlobalScope.launch(Dispatchers.IO) {
            try
            {
                // stop is attempted only on an initialized record. An IllegalStateException from
                // it is logged, and the pool clear and release still run.
                if(audioRecord?.state == AudioRecord.STATE_INITIALIZED) audioRecord?.stop()
            }
            catch (e: IllegalStateException)
            {
                Log.e(TAG, "Failed to stop audio capture", e)
            }
            bufferPool.clear()
            audioRecord?.release()
            audioRecord = null
            audioRecordJob = null
        }
    }

    /**
     * Ends every user of the shared pipeline at once. It clears all pairs without calling
     * onRecordingStopped, stops the projection, removes the notification and stops the service.
     * Recording again needs a fresh ACTION_START, because the projection and distributor are gone.
     */
    fun stopRecording()
    {
        if(!currentIsRecording)
        {
            Log.w(TAG, "stopRecording but not recording")
            return
        }
        stopAudioCapture()
        Log.i(TAG, "Stop Recording")
        currentIsRecording = false
        videoDistributor?.release()
        videoDistributor = null
        virtualDisplay?.release()
        virtualDisplay = null
        displaySurface?.release()
        displaySurface = null
        virtualDisplayCallback = null
        mediaProjection?.stop()
        mediaProjection = null
        mediaProjectionCallback = null
        callBacks.clear()
        Log.i(TAG, "Stop Recording end")
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Finds the pair whose config uid matches and swaps in a copy that takes only the new
     * outputFilePath; outputFileName and every other field stay as registered. Unknown uids are
     * ignored. Setting by index replaces one element of the copy-on-write list, so a loop already
     * running sees either the old pair or the new one.
     */
    fun setOutputFileName(config: ScreenCaptureManager.RecordingConfig)
    {
        val index = callBacks.indexOfFirst { it.first.uid == config.uid }
        if(index != -1)
        {
            val pair = callBacks[index]
            val tmpconfig = pair.first.copy(
                outputFilePath = config.outputFilePath
            )
            callBacks[index] = Pair(tmpconfig, pair.second)
        }
    }

    // Function to create the notification channel of the foreground service
    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound. Creating a channel with an existing
        // id does not add a duplicate, so repeating this on each onCreate is harmless.
        val serviceChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Screen Recording Service Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(serviceChannel)
    }

    /**
     * Title, text and icon come from the config sent with ACTION_START.
     * FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification without its usual
     * delay, and setOngoing marks it as ongoing.
     */
    private fun createNotification(config: ScreenCaptureManager.RecordingConfig): Notification {
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(config.notificationTitle)
            .setContentText(config.notificationText)
            .setSmallIcon(config.notificationIconResId)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setOngoing(true)
        return notificationBuilder.build()
    }

}
