/*
 * Coordinates Android screen capture: it asks for MediaProjection consent and the record-audio
 * permission through launchers registered on an activity, starts ScreenCaptureService in the
 * foreground with the consent result, then binds to it to start recording or sharing. Recording
 * drives a VideoEncoder whose input surface goes to the service once the projection starts, and
 * whose encoded output is written into a lazily created RecorderMediaMuxer. Sharing gives the
 * service a surface supplied by the caller instead. Recording and sharing share one projection,
 * tracked by separate flags, and the service is stopped and unbound only when neither flag remains
 * set. A start made before the binding exists is held in pendingStartConfig and pendingCallback
 * and replayed in onServiceConnected; the expected order is prepareCapture, the permission
 * requests, a start, the matching stop, then release.
 */
package com.evvonia.cherrysip.screencapture

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.ResultReceiver
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.evvonia.cherrysip.codec.VideoConfig
import com.evvonia.cherrysip.media.RecorderMediaMuxer
import com.evvonia.cherrysip.util.logD
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * ScreenCaptureManager
 *
 * Manages the lifecycle of screen capture:
 *  - Prepares MediaProjection permissions.
 *  - Starts and binds to ScreenCaptureService.
 *  - Starts/stops screen recording and screen sharing.
 */
class ScreenCaptureManager(applicationContext: Context) {

    companion object {
        private const val TAG = "ScreenRecorderManager"

        /**
         * On API 30 and later the size is the maximum window bounds, with dpi from the context's
         * resources; older versions read the display's real metrics, which include the system
         * bars, so both branches give the full screen in pixels.
         */
        fun getScreenInfo(context: Context): ScreenInfo {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val width: Int
            val height: Int
            val dpi: Int

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = windowManager.maximumWindowMetrics
                val bounds = metrics.bounds
                width = bounds.width()
                height = bounds.height()
                dpi = context.resources.displayMetrics.densityDpi
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                width = displayMetrics.widthPixels
                height = displayMetrics.heightPixels
                dpi = displayMetrics.densityDpi
            }
            return ScreenInfo(width, height, dpi)
        }
    }

    private enum class RecordingState {
        Starting, Started, Stopping, Stopped
    }

    /**
     * Turns a launcher or ResultReceiver result into the Boolean that resumes a suspended
     * permission request; true means granted or initialized.
     */
    interface ServiceInitializationCallback {
        fun onResult(success: Boolean)
    }


    data class ScreenInfo(val width: Int, val height: Int, val dpi: Int)

    /**
     * Set to true by the start methods and to false by the stop methods; each stop checks the
     * other flag to decide whether the projection itself must be torn down.
     */
    var isRecording = false
        private set
    var isSharing = false
        private set

    /**
     * The application context is used for starting, binding and unbinding the service, so
     * unbindService always runs on the same context that bindService used.
     */
    private val appContext = applicationContext.applicationContext
    private val mediaProjectionManager =
        appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

    /**
     * Null until prepareCapture runs and again after releaseCapture; while it is null,
     * requestScreenCapturePermission launches nothing and its coroutine stays suspended until it
     * is cancelled.
     */
    private var startMediaProjection: ActivityResultLauncher<Intent>? = null
    /**
     * Filled by prepareCapture; both start methods read it with !!, so prepareCapture has to run
     * before any start.
     */
    var screenInfo: ScreenInfo? = null
    private var requestRecordAudioPermissionLauncher: ActivityResultLauncher<String>?=null

    private var recordingCallback: RecordingCallback? = null
    /**
     * Set when the binding connects, and cleared on disconnect, in realStopRecording and in
     * release.
     */
    internal var screenRecordingService: ScreenCaptureService? = null
    private var isBound = false
    /**
     * A new receiver is created for every granted consent and travels to the service inside the
     * start intent.
     */
    private lateinit var serviceInitializationReceiver: ServiceInitializationReceiver
    private var requestAudioPermissionCallback: ServiceInitializationCallback? = null
    /**
     * Set by requestScreenCapturePermission; it is called with false when consent is denied, or by
     * the receiver with the service's initialization result.
     */
    private var serviceInitializationCallback: ServiceInitializationCallback? = null
    private var pendingAudioFormat: AudioFormat? = null
    /**
     * Parcelable so it can ride in the service start intent; the start methods overwrite width,
     * height and dpi with screen values. previewWidth and previewHeight take the width and height
     * arguments only at construction, so later changes to width or height do not reach them.
     */
    data class  RecordingConfig(
        var uid: String= UUID.randomUUID().toString(),
        var notificationIconResId: Int = android.R.drawable.presence_video_online,
        var  outputFilePath: String="",
        var  outputFileName: String="",

        var  width: Int = 720,
        var  height: Int= 1280,
        var  bitRate: Int= 3500000,
        var dpi: Int = 0,
        var  notificationTitle: String = "Screen Recording",
        var  notificationText: String ="Recording your screen...",
        var  previewWidth: Int = width,
        var  previewHeight: Int= height,
        var  audiofmt:AudioFormat?=null,
        var isScreenRecording:Boolean=false
        ) : Parcelable {
        override fun describeContents(): Int = 0

        /**
         * The write order must match the positional argument order in createFromParcel exactly;
         * the Boolean is written as 1 or 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(uid)
            dest.writeInt(notificationIconResId)
            dest.writeString(outputFilePath)
            dest.writeString(outputFileName)
            dest.writeInt(width)
            dest.writeInt(height)
            dest.writeInt(bitRate)
            dest.writeInt(dpi)
            dest.writeString(notificationTitle)
            dest.writeString(notificationText)
            dest.writeInt(previewWidth)
            dest.writeInt(previewHeight)
            dest.writeParcelable(audiofmt, flags)
            dest.writeInt(if (isScreenRecording) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RecordingConfig> {
                // Reads fields back in constructor parameter order; the strings are asserted
                // non-null, which holds for parcels made by writeToParcel because those fields are
                // non-null String. audiofmt may come back null.
                override fun createFromParcel(source: Parcel) = RecordingConfig(
                    source.readString()!!, source.readInt(), source.readString()!!, source.readString()!!,
                    source.readInt(), source.readInt(), source.readInt(), source.readInt(),
                    source.readString()!!, source.readString()!!, source.readInt(), source.readInt(),
                    @Suppress("DEPRECATION") source.readParcelable(AudioFormat::class.java.classLoader),
                    source.readInt() != 0
                )

                override fun newArray(size: Int) = arrayOfNulls<RecordingConfig>(size)
            }
        }
    }

    fun prepareCapture(activity: ComponentActivity) {
        val dm: DisplayMetrics = DisplayMetrics()

        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(dm)
        dpi = dm.densityDpi
        screenInfo = getScreenInfo(activity)
        Log.i(TAG, "screenInfo:" + screenInfo)
        // registerForActivityResult must be called before the activity is started, so
        // prepareCapture belongs in onCreate or earlier.
        requestRecordAudioPermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ){
            requestAudioPermissionCallback?.onResult(it)
        }

        // When consent is granted, the service is started in the foreground with the result code,
        // the consent data, pendingStartConfig and a receiver posting to the main thread; the
        // service reports initialization through that receiver. A denial resolves the waiting
        // request with false straight away.
        startMediaProjection = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "recording permission ok")
                serviceInitializationReceiver = ServiceInitializationReceiver(Handler(Looper.getMainLooper()))
                val serviceIntent = Intent(appContext, ScreenCaptureService::class.java).apply {
                    action = ScreenCaptureService.ACTION_START
                    putExtra(ScreenCaptureService.EXTRA_RESULT_CODE, result.resultCode)
                    putExtra(ScreenCaptureService.EXTRA_RESULT_DATA, result.data!!)
                    putExtra(ScreenCaptureService.EXTRA_RESULT_CONFIG, pendingStartConfig)
                    putExtra(ScreenCaptureService.EXTRA_RESULT_RECEIVER, serviceInitializationReceiver)
                }
                appContext.startForegroundService(serviceIntent)
            } else {
                Log.i(TAG, "permission denied")
                serviceInitializationCallback?.onResult(false)
            }

        }

    }

    /**
     * After this the permission requests cannot launch anything until prepareCapture runs again.
     */
    fun releaseCapture() {
        // Only the launchers and permission callbacks are dropped; the service, the flags and any
        // running session are untouched.
        requestRecordAudioPermissionLauncher=null
        requestAudioPermissionCallback=null
        startMediaProjection=null
        serviceInitializationCallback=null
    }

    /**
     * One encoder per recording, created in startScreenRecording and dropped in stopRecording.
     */
    private  var videoEncoder: VideoEncoder?=null
     /**
      * Config and caller callback of the active share or recording; the stop methods use them to
      * report "outputFilePath/outputFileName" to the caller.
      */
     private var screenShareData: Pair<RecordingConfig,RecordingCallback>?=null
    private var screenRecordData: Pair<RecordingConfig,RecordingCallback>?=null
    /**
     * Serves both as the config sent with the consent intent and as the start waiting for the
     * binding; each writer overwrites the previous value.
     */
    private var pendingStartConfig: RecordingConfig?=null
    private var pendingCallback: RecordingCallback?=null
    private var pendingPreviewSurface:List<Surface> = emptyList()
    /**
     * SupervisorJob keeps one failed muxer stop from cancelling the scope for later stops.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Returns true without asking while a share or recording is active, since a projection already
     * exists. prepareCapture must have run first, because the launch goes through its launcher.
     */
    suspend fun requestScreenCapturePermission(config: RecordingConfig)  =
        if(!isSharing && !isRecording) suspendCancellableCoroutine<Boolean> { continuation ->
        pendingStartConfig = config
        Log.i(TAG, "begin to request media projection permission")
        // The continuation is resumed only while active, so a second report, such as a receiver
        // result arriving after the request was cancelled, is ignored.
        serviceInitializationCallback= object : ServiceInitializationCallback {
            override fun onResult(success: Boolean) {
                if (continuation.isActive) {
                    continuation.resume(success){  }

                }
            }

        }
        startMediaProjection?.launch(mediaProjectionManager.createScreenCaptureIntent())
    } else true


    /**
     * Resolves true at once when RECORD_AUDIO is already granted; otherwise the callback is
     * replaced on every call, so only the latest request is resumed by the launcher result.
     */
    suspend fun  requestAudioRecordPermission(activity:ComponentActivity):Boolean =
        suspendCancellableCoroutine<Boolean> { continuation ->
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) {
                requestAudioPermissionCallback=object : ServiceInitializationCallback {
                    override fun onResult(success: Boolean) {
                        Log.i(TAG,"audio record permission request result = ${success}")
                        if(continuation.isActive)
                            continuation.resume(success){}
                    }
                }
                requestRecordAudioPermissionLauncher?.launch(Manifest.permission.RECORD_AUDIO)
            } else if (continuation.isActive) {
                continuation.resume(true){}
            }
        }

    @Throws(IOException::class)
    fun startScreenRecording(
        config: RecordingConfig,
        ocallback: RecordingCallback
    ): RecorderMediaMuxer {

        Log.i(TAG, "startScreenRecording w=${config.width} h=${config.height}")
        // A repeated start returns the same muxer and ignores the new config and callback.
        if (isRecording)
        {
            logD("screen recording already stated")
            return muxer
        }
        //根据当前屏幕的宽高来开始录制
        config.width = screenInfo!!.width;
        config.height = screenInfo!!.height;
        config.dpi = dpi;
        //视频编码参数设置
        videoEncoder = VideoEncoder()
        // The encoder uses the screen size and the config's bit rate, with HEVC output.
        videoEncoder!!.config = VideoConfig(
            width = config.width, height = config.height, encodeFrameInterval = 3, encodeBitRate = config.bitRate,
            mimeType = "video/hevc"
        )

        muxer.setVideoEncoder(videoEncoder!!)
        // start returns the encoder's input surface, which is handed to the service only when the
        // projection reports it has started.
        val surface = videoEncoder!!.start(true, object : VideoEncoder.EncodedVideoCallback {
            override fun onEncodedVideo(data: ByteBuffer, info: MediaCodec.BufferInfo) {
                muxer.writeVideoData(
                    data,
                    info.presentationTimeUs,
                    (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0,info)
            }

            // The output file opens only once the encoder reports its final format; audiofmt is
            // asserted non-null here, so a recording needs an audio format in its config.
            override fun onEncodedFormatChanged(mediaFormat: MediaFormat) {
                // 编码格式确定后开始写入输出文件
                muxer.startRecording(
                    config.outputFilePath,
                    config.outputFileName,
                    mediaFormat,
                    config.audiofmt!!,
                    appContext
                )
            }

            // Counting down the latch signals that the encoder has drained, which the muxer's stop
            // can wait on.
            override fun onEncodedEndOfStream() {
                muxer.setVideoEncoderEndOfStream(true)
                muxer.encoderFinishLatch.countDown()
            }
        })

        // Set only once the encoder has started: a failed setup leaves no recording behind.
        screenRecordData= Pair(config,ocallback)
        isRecording = true
        logD("screen recorder encoder start ")
        // Given to the service: on projection start it attaches the encoder surface instead of
        // notifying the caller, and a projection stop ends the recording through stopRecording.
        val mediaProjectionCallback = object : RecordingCallback by ocallback {
            override fun onRecordingStarted() {
                logD("media projection started ok, set encoder surface to screenrecord")
                screenRecordingService!!.setScreenRecordingSurface(surface!!)

            }

            override fun onRecordingStopped(filePath: String) {
                logD("Records stop from mediaProjection stop")
                this@ScreenCaptureManager.stopRecording()
            }
        }
        // Given to the muxer, which reports the real start to the caller; its stop is empty
        // because stopRecording notifies the caller itself once the muxer has stopped, so the
        // caller hears only one stop.
        val recordingCallback = object : RecordingCallback by ocallback {

            override fun onRecordingStarted() {
                ocallback.onRecordingStarted()
                logD("recording real start")
            }

            override fun onRecordingStopped(filePath: String) {

            }
        }
        muxer.setRecordingCallback(recordingCallback)
        config.dpi = dpi


        //开始MediaProject录制
        if (isBound && screenRecordingService != null) {
            screenRecordingService?.startRecordingWithPreview(config, mediaProjectionCallback)
        } else {
            pendingCallback = mediaProjectionCallback
            pendingStartConfig = config
            bindToService()
        }
        return muxer
    }



    /**
     * 开始屏幕共享
     * 录制服务启动后，把 surface 交给录制服务用于共享
     */
    fun startScreenshare(config: RecordingConfig, surface: Surface, ocallback:RecordingCallback) {

        // Unlike recording, the flag and session data are set before the service is asked to
        // start.
        if(isSharing)
        {
            return
        }
        screenShareData= Pair(config,ocallback)
        isSharing=true

        //根据当前屏幕的宽高来开始录制

        config.width = screenInfo!!.width;
        config.height = screenInfo!!.height;
        config.dpi = dpi;
        Log.i(
            TAG,
            "startRecordingWithSurface w= " + config.width + " h=" + config.height+"audio fmt = "+ config.audiofmt
        )

        // On projection start the caller is notified first and then the shared surface is
        // attached; a projection stop ends sharing through stopSharing.
        val callback = object : RecordingCallback by ocallback {
            override fun onRecordingStarted() {
                ocallback.onRecordingStarted()
                logD("set screenshare surface to distributor")
                screenRecordingService!!.setScreenshareSurface(surface)

            }

            override fun onRecordingStopped(filePath: String) {
                logD("Sharing stop from media projection stop")
                this@ScreenCaptureManager.stopSharing()
            }
        }

        if (isBound && screenRecordingService != null) {
            screenRecordingService?.startRecordingWithPreview(config, callback)
        } else {
            pendingCallback = callback
            pendingStartConfig = config

            bindToService()
        }
    }

    /**
     * Stops the service's capture and unbinds, clearing the service reference so the next start
     * binds again; unbinding a connection that is not bound throws IllegalArgumentException, which
     * is caught.
     */
    private fun realStopRecording() {
        logD("real stop recording")
        if (isBound && screenRecordingService != null) {
            logD("screenRecordingService stopRecording")
            screenRecordingService?.stopRecording()

            try {
                appContext.unbindService(serviceConnection)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Service was not registered or already unbound: ${e.message}")
            }

            screenRecordingService = null
            isBound = false
        } else {
            Log.w(TAG, "Service not bound, cannot stop recording.")
        }

    }

    /**
     * If recording continues, the projection stays up and only the share surface and callback are
     * removed from the service.
     */
    fun stopSharing() {
        if(!isSharing)
            return
        isSharing=false
        // When sharing was the last mode, the service is unbound here, so the detach block below
        // finds it null and only logs.
        if(!isRecording) // 真正停止MediaProjection
            realStopRecording()

        screenShareData?.let {
            val (config:RecordingConfig,callback) =it
            logD("stop from stop sharing")
            callback.onRecordingStopped("${config.outputFilePath}/${config.outputFileName}")
        }
        if (isBound && screenRecordingService != null) {
            screenRecordingService?.setScreenshareSurface(null)
            screenRecordingService?.removeShareCallback()
        } else {
            Log.w(TAG, "Service not bound, cannot stop shareing.")
        }
    }


    /**
     * Stop recording and clean up.
     */
    fun stopRecording() {

        if(!isRecording)
            return
        isRecording=false
        if(!isSharing) // 真正停止MediaProjection
            realStopRecording()
        // The muxer is stopped on the IO scope. The caller's stop callback fires from that thread
        // only after the muxer has stopped, with the path built as
        // "outputFilePath/outputFileName". This session's data is taken now, so a recording
        // started before the job runs keeps its own.
        val stoppedData = screenRecordData
        videoEncoder=null
        screenRecordData=null
        coroutineScope.launch {
            muxer.stopRecording()
            stoppedData?.let {
                val (config:RecordingConfig,callback) =it
                logD("stop from stop recording")
                callback.onRecordingStopped("${config.outputFilePath}/${config.outputFileName}")
            }
        }
        // This detach runs only while the binding is still live, that is when sharing continues.
        // Example: with both active, stopRecording detaches the encoder surface, and a later
        // stopSharing, seeing isRecording false, tears the projection down.
        if (isBound && screenRecordingService != null) {
            screenRecordingService?.setScreenRecordingSurface(null)
            screenRecordingService?.removeRecordingCallback()
        } else {
            Log.w(TAG, "Service not bound, cannot stop shareing.")
        }

    }

    /**
     * Internal: bind to the recording service.
     */
    private fun bindToService() {
        if (!isBound) {
            val intent = Intent(appContext, ScreenCaptureService::class.java)
            appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            Log.d(TAG, "Attempting to bind service.")
        }
    }

    /**
     * 服务连接管理
     *
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val serviceConnection = object : ServiceConnection {
        // The cast to LocalBinder works only for an in-process binding. A pending start is
        // replayed once and then cleared; with nothing pending, the connection only stores the
        // service.
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {

            val binder = service as ScreenCaptureService.LocalBinder
            screenRecordingService = binder.getService()
            isBound = true
            Log.d(TAG, "Service connected")
            // 启动等待中的录制/共享
            pendingStartConfig?.let { config ->
                pendingCallback?.let { cb ->
                    scope.launch {
                        screenRecordingService?.startRecordingWithPreview(config, cb)
                        pendingStartConfig  = null
                        pendingCallback = null
                    }
                }
            }

        }

        // The platform calls this when the service's process is lost, not after unbindService; a
        // start still pending gets an error, and it stays queued.
        override fun onServiceDisconnected(name: ComponentName?) {
            screenRecordingService = null
            isBound = false
            Log.d(TAG, "Service disconnected")

            // Handle unexpected disconnection while a start is still pending
            if (pendingCallback != null) {
                pendingCallback?.onRecordingError("Service disconnected unexpectedly.")
            }
        }
    }

    /**
     * Release all resources and unbind the service.
     */
    fun release() {
        if (isBound) {
            // Stops a session still running in the service; isRecording and isSharing are left
            // unchanged here.
            if (screenRecordingService?.isRecording() == true ) {
               screenRecordingService?.stopRecording()
            }
            try {
                appContext.unbindService(serviceConnection)
            } catch (e: IllegalArgumentException) {
               Log.w(TAG, "Service was not registered or already unbound: ${e.message}")
            }
            isBound = false
            screenRecordingService = null
            Log.d(TAG, "Service unbound.")
        }
        pendingStartConfig = null
        pendingCallback = null
        recordingCallback = null
        Log.d(TAG, "ScreenRecorderManager released.")
    }

    /**
     * Results arrive on the main looper through its handler; result codes other than the two
     * handled ones are ignored.
     */
    private inner class ServiceInitializationReceiver(handler: Handler) :
        ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            super.onReceiveResult(resultCode, resultData)
            Log.d(TAG, "onReceiveResult: $resultCode")
            when (resultCode) {
                ScreenCaptureService.RESULT_CODE_INIT_FAILED -> { // Failure
                    // The service's message is read from the "errorMessage" key, with "Unknown
                    // error" used when it is missing.
                    val errorMessage = resultData?.getString("errorMessage") ?: "Unknown error"
                    Log.e(TAG, "Service initialization failed: $errorMessage")
                    serviceInitializationCallback?.onResult(false)
                }
                ScreenCaptureService.RESULT_CODE_INIT_SUCCESS -> { // Success
                    Log.i(TAG, "Service initialization successful!")
                    serviceInitializationCallback?.onResult(true)
                }
            }
        }
    }

    /**
     * Caller hooks for start, stop and error; the stop hook receives
     * "outputFilePath/outputFileName" from the session's config.
     */
    interface RecordingCallback {
        fun onRecordingStarted()
        fun onRecordingStopped(filePath: String)
        fun onRecordingError(errorMessage: String)
        fun onRecordingAudioData(data:ByteBuffer)

    }

    fun interface AudioPlaybackDataCallback {
        fun onData(data: ByteBuffer)
    }

    /**
     * Taken from the activity's display metrics in prepareCapture and copied into each config by
     * the start methods.
     */
    private var dpi: Int = 0

    /**
     * A single muxer is created on first use and shared by every recording; startScreenRecording
     * returns it and stopRecording stops it on the IO scope.
     */
    val muxer:RecorderMediaMuxer by lazy { RecorderMediaMuxer() }



}
