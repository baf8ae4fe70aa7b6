/*
 * Runs two Camera2 capture pipelines for one Call. The main camera streams into the call's video
 * encoder input surface, and into a TextureView preview when one is given. A second device, opened
 * by a fixed id, streams into the BFCP encoder's input surface. Each pipeline has its own
 * HandlerThread, and every step is asynchronous: an open request leads to the device
 * StateCallback's onOpened, which builds the capture session, and the session's onConfigured
 * starts the repeating request. Camera choice is read from and written to
 * CherrySipManager.cameraId, and frame-rate choice uses the companion helpers that query
 * CameraCharacteristics.
 */
package com.evvonia.cherrysip.managers

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView

import com.evvonia.cherrysip.CherrySipSDK
import com.evvonia.cherrysip.baresip.Call
import com.evvonia.cherrysip.baresip.YUVMODE
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logE
import com.evvonia.cherrysip.util.logI

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CSCameraManager(private val call: Call) {

    private var cameraDeviceCamera: CameraDevice? = null
    private var cameraDeviceHdmi: CameraDevice? = null
    private var captureSessionCamera: CameraCaptureSession? = null
    private var captureSessionHdmi: CameraCaptureSession? = null
    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandlerHdmi: Handler? = null
    private var backgroundThreadHdmi: HandlerThread? = null
    private var textureView: TextureView? = null
    private var isFrontCamera = true
    /**
     * Only onDisconnected sets this and only onOpened clears it. onDisconnected leaves
     * cameraDeviceCamera non-null, so after a disconnect reOpenCamera sees both conditions true
     * and opens again.
     */
    private var isClosedNotActively = false
    /**
     * This Surface wraps the TextureView's SurfaceTexture and is owned here. It is released when
     * createPreviewSession replaces it and in closeCamera.
     */
    private var previewSurface: Surface? = null



    /**
     * Goes through openCamera, so it reuses CherrySipManager.cameraId and the existing
     * backgroundHandler. closeCamera nulls cameraDeviceCamera, so nothing reopens after an
     * explicit close or an onError.
     */
    fun reOpenCamera() {
        logD("open camera again, cameraDeviceCamera: ${cameraDeviceCamera}, isClosedNotActively: $isClosedNotActively")
        if (cameraDeviceCamera != null && isClosedNotActively) {
            openCamera()
        }
    }
    /**
     * The handler thread must exist before openCamera, because openCamera passes backgroundHandler
     * to CameraManager.openCamera. All main camera device and session callbacks then run on that
     * thread.
     */
    fun startImageAnalysis(hasPreview: Boolean) {

        backgroundThread = HandlerThread("CherrySip CameraBackground")
        backgroundThread?.also { it.start() }?.also {
            backgroundHandler = Handler(it.looper)
        }

        // used to display preview by TextureView
        if (hasPreview) {
            textureView = call.vidcfg.previewView
            // Sizes the preview buffers to the call resolution. If the TextureView has no
            // SurfaceTexture yet, this is skipped, and onOpened later reads whatever
            // textureView?.surfaceTexture holds at that moment.
            textureView?.surfaceTexture?.setDefaultBufferSize(
                call.resolution.width,
                call.resolution.height
            )
        }

        openCamera()

    }

    /**
     * The HDMI thread starts at once, but the open happens one second later on the main thread.
     * The outcome reaches onHdmiOpen immediately in mock mode, or otherwise through
     * stateCallbackHdmi. An exception thrown while opening is only logged, and onHdmiOpen is then
     * not called.
     */
    fun openHdmiResource( onHdmiOpen: (Boolean) -> Unit) {

        backgroundThreadHdmi = HandlerThread("CherrySip HdmiBackground")
        backgroundThreadHdmi!!.start()
        backgroundHandlerHdmi = Handler(backgroundThreadHdmi!!.looper)
        scope.launch {
            delay(1000)
            withContext(Dispatchers.Main) {
                try {
                    logD("openHdmiResource, mockhdmi = ${CherrySipSDK.mockhdmi}")
                    // Stored before the open request so that stateCallbackHdmi can report the
                    // result; closeHdmiResource clears it again.
                    hdmiOpenCallback = onHdmiOpen
                    if(CherrySipSDK.mockhdmi){
                        onHdmiOpen.invoke(true)
                    }else{
                        val cameraManager = CherrySipSDK.applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                        logD("openHdmiResource, openCamera")
                        // The device callbacks arrive on backgroundHandlerHdmi, and session
                        // creation follows from onOpened.
                        cameraManager.openCamera("10", stateCallbackHdmi, backgroundHandlerHdmi)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    logE("open hdmi error, $e")
                }
            }
        }
    }

    fun closeHdmiResource() {
        try {
            logD("closeHdmiResource")
            // Teardown order: stop the repeating request, drop in-flight captures, close the
            // session, then close the device.
            // A session that a disconnect already closed throws here; the rest still runs.
            runCatching {
                captureSessionHdmi?.stopRepeating()
                captureSessionHdmi?.abortCaptures()
            }
            captureSessionHdmi?.close()
            captureSessionHdmi = null

            cameraDeviceHdmi?.close()
            cameraDeviceHdmi = null

            hdmiOpenCallback = null
            backgroundHandlerHdmi = null
            // quitSafely lets messages already due on the looper run before it stops, and join
            // then blocks the caller until the thread has ended.
            backgroundThreadHdmi?.quitSafely()
            try {
                backgroundThreadHdmi?.join()
            } catch (e: InterruptedException) {
                logE("close hdmi error, ${e.message}")
            }
            backgroundThreadHdmi = null
        } catch (e: Exception) {
            logE("close hdmi error, ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Called by clients and also from stateCallbackCamera.onError on backgroundThread itself.
     * Every main camera field is reset, so a later use has to start again with startImageAnalysis.
     */
    fun closeCamera() {

        try {
            // A session that a disconnect already closed throws here; the rest still runs.
            runCatching {
                captureSessionCamera?.stopRepeating()
                captureSessionCamera?.abortCaptures()
            }
            captureSessionCamera?.close()
            captureSessionCamera = null

            cameraDeviceCamera?.close()
            cameraDeviceCamera = null
            // The preview Surface is owned here and released. The TextureView reference is
            // dropped, so the next startImageAnalysis must fetch it again.
            previewSurface?.release()
            previewSurface = null
            textureView = null

            backgroundHandler = null
            backgroundThread?.quitSafely()
            try {
                // Not from that thread itself (onError runs on it): it would wait for itself.
                if (backgroundThread !== Thread.currentThread()) backgroundThread?.join()
            } catch (e: InterruptedException) {
                logE("close camera error")
            }
            backgroundThread = null
            logD("close camera ok")
        } catch (e: Exception) {
            logE("close camera error")
            e.printStackTrace()
        }

    }


    /**
     * Closes only the session and the device; the background thread and the preview surface stay,
     * so openCamera can run straight away. Example: isFrontCamera true becomes false and
     * findBackCameraId is used. If it returns null, CherrySipManager.cameraId keeps the previous
     * id and the same camera reopens, while isFrontCamera stays flipped.
     */
    fun turnAroundCamera() {

        runCatching {
            captureSessionCamera?.stopRepeating()
            captureSessionCamera?.abortCaptures()
        }
        captureSessionCamera?.close()
        captureSessionCamera = null

        cameraDeviceCamera?.close()
        cameraDeviceCamera = null

        isFrontCamera = !isFrontCamera
        val cameraId =
            if (isFrontCamera) findFrontCameraId(CherrySipSDK.applicationContext)
            else findBackCameraId(CherrySipSDK.applicationContext)
        cameraId?.let { CherrySipManager.cameraId = cameraId }
        openCamera()
    }

    // reports support as soon as the camera offers any YUV output size
    private fun is4KSupported(characteristics: CameraCharacteristics): Boolean {
        try {
            val streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

            val validSizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)

            if (validSizes.isNotEmpty()) {
                return true
            }

            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }


    private fun calculateRequiredBufferSize(image: Image): Int {
        val width = image.width
        val height = image.height

        val ySize = width * height
        val uvSize = ySize / 4

        return ySize + 2*uvSize
    }

    /**
     * Resolves the id to open as CherrySipManager.cameraId, or as the first front-facing camera
     * when that field is empty. If the result is null or empty, it falls back to "0". Example: no
     * preferred id and no front-facing lens means findFrontCameraId returns null, so "0" is
     * opened.
     */
    private fun openCamera() {
        try {
            val cameraManager =
                CherrySipSDK.applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            if (CherrySipManager.cameraId == "") {
                logD("prefered camera id is empty")
            }

            var cameraId = "0"
            val targetCameraId = if (CherrySipManager.cameraId == "") {
                findFrontCameraId(CherrySipSDK.applicationContext)
            } else {
                CherrySipManager.cameraId
            }
            logI("open camera id = $targetCameraId")
            targetCameraId?.takeIf { it.isNotEmpty() }?.let {
                cameraId = it
            }

            // getCameraCharacteristics throws for an id the system does not know; the catch below
            // logs it and no open is attempted. The capability check that follows only logs and
            // never stops the open.
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)

            val supports4K  = is4KSupported(cameraCharacteristics)

            if (!supports4K) {
               logE("camera device does not support 4K" )
            }

            // The result arrives on stateCallbackCamera. With a null handler, Camera2 delivers the
            // callbacks on the calling thread's looper instead.
            cameraManager.openCamera(cameraId, stateCallbackCamera, backgroundHandler)
        } catch (e: Exception) {
            e.printStackTrace()
            logE("open camera error>>>> $e ${Unit}")
        }
    }

    /**
     * Links the asynchronous open to session creation and records disconnects so that reOpenCamera
     * can act on them.
     */
    private val stateCallbackCamera = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // Stored before createPreviewSession, which dereferences cameraDeviceCamera with !!.
            cameraDeviceCamera = camera
            isClosedNotActively = false

            // A null texture builds a session with only the encoder surface, giving no on-screen
            // preview.
            createPreviewSession(textureView?.surfaceTexture)
        }

        override fun onDisconnected(camera: CameraDevice) {
            logD("stateCallbackCamera onDisconnected: $cameraDeviceCamera")
            isClosedNotActively = true
            // Only this device is closed. The field and the session stay set and are released by a
            // later closeCamera or reOpenCamera.
            camera.close()
        }

        override fun onError(camera: CameraDevice, error: Int) {
            logE("stateCallbackCamera onError:${error}")
            camera.close()
            // Runs on backgroundThread, and the full teardown nulls cameraDeviceCamera, so
            // reOpenCamera will not act after an error.
            closeCamera()
        }

        override fun onClosed(camera: CameraDevice) {
            super.onClosed(camera)
            logD("camera closed")
        }
    }

    /**
     * internal, so other code in the module can pass this callback to CameraManager.openCamera.
     */
    internal val stateCallbackHdmi = object : CameraDevice.StateCallback() {
        // true is reported right after the session is requested. Session configuration finishes
        // later, so true means the device opened, not that frames are already flowing.
        override fun onOpened(camera: CameraDevice) {
            logD("openHdmiResource, onOpened")
            cameraDeviceHdmi = camera
            createPreviewSessionForHdmi()
            hdmiOpenCallback?.invoke(true)
        }

        // The HDMI device is closed, and failure is reported to the caller.
        override fun onDisconnected(camera: CameraDevice) {
            logD("openHdmiResource, onDisconnected")
            camera.close()
            hdmiOpenCallback?.invoke(false)
        }

        // Reports failure through the stored callback; cameraDeviceHdmi and the HDMI thread are
        // cleared only by closeHdmiResource.
        override fun onError(camera: CameraDevice, error: Int) {
            logE("stateCallbackHdmi onError:${error}")
            camera.close()
            hdmiOpenCallback?.invoke(false)
        }
    }
    private var hdmiOpenCallback: ((Boolean) -> Unit)? = null

     /**
      * Creates the BFCP encoder input surface on first use and then builds a session whose only
      * output is that surface. If the surface is still null after creation, nothing is configured.
      * Needs cameraDeviceHdmi set first, which onOpened does before calling this.
      */
     fun createPreviewSessionForHdmi() {
        if (call.bfcpVideoEncoder.encoderInputSurface == null) {
            call.bfcpVideoEncoder.createInputSurface()
            logD("create encoderInputSurface")
        }

        logD("createPreviewSessionForHdmi ${call.bfcpVideoEncoder.encoderInputSurface}")
        call.bfcpVideoEncoder.encoderInputSurface?.let { encoderSurface ->
            try {
                cameraDeviceHdmi!!.createCaptureSession(
                    listOf(encoderSurface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {

                            try {
                                // Kept so that closeHdmiResource can stop and close this session.
                                captureSessionHdmi = session

                                val captureRequestBuilder =
                                    cameraDeviceHdmi!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                                captureRequestBuilder.addTarget(encoderSurface)

                                // TEMPLATE_RECORD with no capture callback: frames go straight
                                // into the encoder surface, and the request repeats until
                                // stopRepeating or close.
                                session.setRepeatingRequest(
                                    captureRequestBuilder.build(),
                                    null,
                                    backgroundHandlerHdmi
                                )
                            } catch (e: CameraAccessException) {
                                e.printStackTrace()
                            }
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {

                        }
                    },
                    backgroundHandlerHdmi
                )

                logD("createPreviewSessionForHdmi success")
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Unlike the HDMI path, the encoder input surface must already exist, and the !! throws here
     * if it does not. Camera2 requires every surface the request targets to be in the session's
     * output list, hence the list built below.
     */
    private fun createPreviewSession(surface: SurfaceTexture?) {
        try {
            val encoderSurface = call.videoEncoder.encoderInputSurface!!
            val previewSurface = surface?.let { Surface(it) }
            // Releases the Surface from an earlier session, for example before a camera switch or
            // reopen, so only one wrapper of the texture is held.
            this.previewSurface?.release()
            this.previewSurface = previewSurface

            val surfaces = if (previewSurface != null) {
                listOf(previewSurface, encoderSurface)
            } else {
                listOf(encoderSurface)
            }

            logD("camera createPreviewSession")
            cameraDeviceCamera!!.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        try {
                            logD("camera onConfigured")
                            captureSessionCamera = session

                            // One TEMPLATE_PREVIEW request feeds both the preview and the encoder,
                            // with continuous autofocus and auto-exposure set below.
                            val captureRequestBuilder =
                                cameraDeviceCamera!!.createCaptureRequest(
                                    CameraDevice.TEMPLATE_PREVIEW
                                )

                            previewSurface?.let { captureRequestBuilder.addTarget(it) }
                            captureRequestBuilder.addTarget(encoderSurface)

                            captureRequestBuilder.set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                            )
                            captureRequestBuilder.set(
                                CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_ON
                            )

                            val cameraId = cameraDeviceCamera!!.id
                            val targetFps = call.videoEncoder.config.encodeFrameRate
                            // Returns 0 when the call resolution is not a listed YUV size. Every
                            // supported range has an upper bound above 0, so all four filters
                            // below then reject every range and no range gets selected.
                            val maxFpsForResolution = getMaxFpsForResolution(
                                CherrySipSDK.applicationContext,
                                cameraId,
                                call.resolution
                            )

                            val supportedFpsRanges = getSupportedVideoFpsRanges(
                                CherrySipSDK.applicationContext,
                                cameraId
                            )
                            logD("Camera $cameraId supported FPS ranges: $supportedFpsRanges, maxFps for resolution: $maxFpsForResolution, target: $targetFps")
                            
                            // Preference order: 1) a fixed range equal to the target; 2) the
                            // narrowest range containing the target; 3) the fastest fixed range;
                            // 4) the fastest range overall. Every choice must stay within
                            // maxFpsForResolution. Example: ranges [15,15], [15,30], [30,30] with
                            // maxFps 30. A target of 30 picks [30,30] in step 1. A target of 24
                            // finds no exact match and picks [15,30] in step 2.
                            val selectedRange = supportedFpsRanges.firstOrNull { it.lower == targetFps && it.upper == targetFps && it.upper <= maxFpsForResolution }
                                ?: supportedFpsRanges.filter { it.upper >= targetFps && it.lower <= targetFps && it.upper <= maxFpsForResolution }.minByOrNull { it.upper - it.lower }
                                ?: supportedFpsRanges.filter { it.upper == it.lower && it.upper <= maxFpsForResolution }.maxByOrNull { it.upper }
                                ?: supportedFpsRanges.filter { it.upper <= maxFpsForResolution }.maxByOrNull { it.upper } // Fallback to any valid range

                            // Without a match, CONTROL_AE_TARGET_FPS_RANGE is left at the
                            // template's default.
                            if (selectedRange != null) {
                                logD("Selected camera FPS range: $selectedRange (target was $targetFps)")
                                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selectedRange)
                            } else {
                                logE("WARNING: No suitable FPS range found for camera! Using default.")
                            }


                            // Repeats until stopped. The capture callbacks run on
                            // backgroundHandler, the thread that closeCamera later quits.
                            session.setRepeatingRequest(
                                captureRequestBuilder.build(),
                                object : CameraCaptureSession.CaptureCallback() {
                                    private var captureFrameCount = 0
                                    private var lastCaptureLogTime = System.currentTimeMillis()

                                    override fun onCaptureCompleted(
                                        session: CameraCaptureSession,
                                        request: CaptureRequest,
                                        result: TotalCaptureResult
                                    ) {
                                        captureFrameCount++
                                        val currentTime = System.currentTimeMillis()
                                        if (currentTime - lastCaptureLogTime >= 5000) {
                                            val actualFps =
                                                ((captureFrameCount * 1000) / (currentTime - lastCaptureLogTime)).toInt()

                                            captureFrameCount = 0
                                            lastCaptureLogTime = currentTime
                                        }
                                    }
                                },
                                backgroundHandler
                            )
                        } catch (e: CameraAccessException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        logE("Failed to configure preview session")
                    }
                },
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun yuv420888ToByteBuffer(image: Image, outputBuffer: ByteBuffer) {
        try {
            val width = image.width
            val height = image.height
            val planes = image.planes
            val yPlane = planes[0]
            val uPlane = planes[1]
            val vPlane = planes[2]

            val yBuffer: ByteBuffer = yPlane.buffer
            val uBuffer: ByteBuffer = uPlane.buffer
            val vBuffer: ByteBuffer = vPlane.buffer

            val yRowStride: Int = yPlane.rowStride
            val uvRowStride: Int = uPlane.rowStride
            val vRowStride: Int = vPlane.rowStride
            val yPixelStride: Int = yPlane.pixelStride
            val uvPixelStride: Int = uPlane.pixelStride
            val vPixelStride: Int = vPlane.pixelStride

            if (!yBuffer.hasRemaining() || !uBuffer.hasRemaining() || !vBuffer.hasRemaining() || !outputBuffer.hasRemaining()) {
                throw IllegalStateException("One or more buffers do not have remaining space")
            }

            yBuffer.rewind()
            outputBuffer.put(yBuffer)
            yBuffer.rewind()

            val uvRows: Int = height / 2

            if (uvPixelStride == 1 && vPixelStride == 1) {
                for (row in 0 until uvRows) {
                    val uRowStart: Int = row * (width / 2)
                    val vRowStart: Int = row * (width / 2)

                    uBuffer.position(uRowStart)
                    vBuffer.position(vRowStart)

                    for (col in 0 until width / 2 step uvPixelStride) {
                        if (uBuffer.hasRemaining()) {
                            outputBuffer.put(uBuffer.get())
                        } else {
                            throw BufferUnderflowException()
                        }
                    }

                    
                    for (col in 0 until vRowStride.coerceAtMost(width / 2 * vPixelStride) step vPixelStride) {
                        if (vBuffer.hasRemaining()) {
                            outputBuffer.put(vBuffer.get())
                        } else {
                            throw BufferUnderflowException()
                        }
                    }
                }
                uBuffer.rewind()
                vBuffer.rewind()
            } else {
                uBuffer.rewind()
                vBuffer.rewind()
                if (CherrySipManager.yuvmode == YUVMODE.NV12 ) {
                    if (vBuffer.hasRemaining()) {
                        outputBuffer.put(vBuffer)
                        vBuffer.rewind()

                    } else {
                        throw BufferUnderflowException()
                    }
                } else {
                    if (uBuffer.hasRemaining()) {
                        outputBuffer.put(uBuffer)
                        uBuffer.rewind()

                    } else {
                        throw BufferUnderflowException()
                    }
                }


            }

            // Flip the output buffer to prepare it for reading.
            outputBuffer.flip()
        } catch (e: Exception) {
            e.printStackTrace()
            logE("yuv420888ToByteBuffer error -> ${e.message}")
        }
    }

    /**
     * openHdmiResource launches on this IO scope and switches to the main dispatcher for the open
     * itself.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    companion object {

        // Returns the auto-exposure target FPS ranges the camera reports, as a list. The list is
        // empty when the key is missing or empty, when the camera cannot be accessed, or when the
        // id is unknown.
        fun getSupportedVideoFpsRanges(context: Context, cameraId: String): List<Range<Int>> {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                if (ranges != null && ranges.isNotEmpty()) {
                    return ranges.toList()
                }
                Log.w("CherrySip", "Camera $cameraId does not report any supported FPS ranges.")
                return emptyList()
            } catch (e: CameraAccessException) {
                Log.e("CherrySip", "Cannot access camera $cameraId", e)
            } catch (e: IllegalArgumentException) {
                Log.e("CherrySip", "Invalid camera ID: $cameraId", e)
            }
            return emptyList()
        }

        // Finds the YUV_420_888 output size that matches the resolution and turns its minimum
        // frame duration, in nanoseconds, into whole frames per second. Returns 0 when there is no
        // stream map, no output sizes, no matching size, no duration, or when access fails.
        fun getMaxFpsForResolution(context: Context, cameraId: String, resolution: Size): Int {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: return 0
                val outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888) ?: return 0

                // the resolution may be requested in either orientation
                val size = outputSizes.firstOrNull {
                    // Example: a request for 720x1280 matches a listed 1280x720, and that listed
                    // size is then used for the duration lookup.
                    it == resolution || Size(it.height, it.width) == resolution
                }
                if (size == null) {
                    Log.w("CameraUtils", "Resolution $resolution is not supported for video on camera $cameraId.")
                    return 0
                }

                val minFrameDuration = map.getOutputMinFrameDuration(ImageFormat.YUV_420_888, size)
                if (minFrameDuration == 0L) {
                    Log.w("CameraUtils", "Could not get min frame duration for $resolution.")
                    return 0
                }

                // Integer division truncates: a minimum duration of 33,333,333 ns gives
                // 1,000,000,000 / 33,333,333 = 30.
                val maxFps = (1_000_000_000L / minFrameDuration).toInt()
                Log.d("CameraUtils", "Max FPS for resolution $resolution on camera $cameraId is $maxFps")
                return maxFps
            } catch (e: CameraAccessException) {
                Log.e("CameraUtils", "Cannot access camera $cameraId", e)
                return 0
            }
        }

        fun findBackCameraId(context: Context): String? {
            return findCameraIdByFacing(context, CameraCharacteristics.LENS_FACING_BACK)
        }

        fun findFrontCameraId(context: Context): String? {
            return findCameraIdByFacing(context, CameraCharacteristics.LENS_FACING_FRONT)
        }

        // Returns the first id in cameraIdList order whose LENS_FACING equals facing. Returns null
        // when no id matches, or when the list or its characteristics cannot be read, even if a
        // matching id comes later in the list.
        private fun findCameraIdByFacing(context: Context, facing: Int): String? {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                for (id in cameraManager.cameraIdList) {
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    if (lensFacing != null && lensFacing == facing) {
                        return id
                    }
                }
            } catch (e: CameraAccessException) {
                Log.e("CherrySip", "Cannot access camera list.", e)
            }
            return null
        }
    }

}
