/*
 * Runs a Camera2 preview test screen. Compose hosts a full-screen TextureView and a small button
 * column. Start creates a background HandlerThread, picks the back camera and opens it.
 * stateCallback.onOpened then stores the device and builds a capture session whose repeating
 * preview request draws into the TextureView's surface. Switch closes the session and device,
 * flips the facing and reopens on the same thread; stop and onDestroy tear everything down. The
 * camera fields, the thread and handler, currentCameraId and frontCamera are shared by these
 * paths. Preview only appears if textureView was set before the camera opens.
 */
package cn.evvonia.cherrycall.ui.meeting

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.compose.LocalActivity
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.ui.components.CommonViewModel
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logE
import com.evvonia.cherrysip.CherrySipSDK

/**
 * Desc : 测试摄像头使用
 */
class TestCameraActivity : BaseActivity<CommonViewModel>() {
    // Camera2 previewing
    private var cameraDevice: CameraDevice? = null
    /**
     * Filled in onConfigured and read only there; it is kept after the repeating request is built.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Null means stopped: startImageAnalysis creates it, closeCamera clears it, and switchCamera
     * checks it before doing anything.
     */
    private var backgroundThread: HandlerThread? = null
    /**
     * Every camera callback and the repeating request are delivered on this handler's looper.
     */
    private var backgroundHandler: Handler? = null
    /**
     * Records the requested facing; start resets it to back (false) and each switch flips it.
     */
    private var frontCamera = false
    /**
     * Stays null until the surface texture becomes available, and createPreviewSession needs it.
     */
    internal var textureView: TextureView? = null
    private val commonViewModel: CommonViewModel by viewModels()
    override val viewModel: CommonViewModel get() {
        return commonViewModel
    }

    @Composable
    override fun DialogOrStateView() {

    }

    @Composable
    override fun InitView() {
        // A UI-only flag that drives the first button's label and its toggle; the camera callbacks
        // never change it.
        val cameraStarted = remember { mutableStateOf(false) }
        val activity = LocalActivity.current
        // Captures the activity so code inside the apply block and the listener reaches the
        // activity's members, not the TextureView receiver.
        val that=this@TestCameraActivity
        CherryCallTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .align(Alignment.Center), contentAlignment = Alignment.TopStart
                ) {
                    // The factory runs when the view is first created, so the listener is attached
                    // once.
                    AndroidView(factory = {
                        TextureView(it).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // The listener only publishes the view; it does not start the camera.
                            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                override fun onSurfaceTextureAvailable(
                                    surface: SurfaceTexture,
                                    width: Int,
                                    height: Int
                                ) {
                                    // Published only once the SurfaceTexture exists, so
                                    // createPreviewSession never sees a view without a texture. If
                                    // start is pressed before this runs, the session step returns
                                    // early and nothing is shown.
                                    that.textureView = this@apply
                                }

                                override fun onSurfaceTextureSizeChanged(
                                    surface: SurfaceTexture,
                                    width: Int,
                                    height: Int
                                ) {
                                }

                                // Returning true lets the TextureView release the SurfaceTexture
                                // itself.
                                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                    return true
                                }

                                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                                }
                            }
                        }
                    }, modifier = Modifier.fillMaxSize())
                }
                // Controls sit at the bottom-left, limited to 30% of the screen width.
                Box(
                    Modifier
                        .fillMaxWidth(0.3F)
                        .align(Alignment.BottomStart), contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The flag flips before the camera call, so the label changes even if
                        // opening fails.
                        Button(onClick = {
                            if (cameraStarted.value) {
                                cameraStarted.value = false
                                that.closeCamera()
                            } else {
                                cameraStarted.value = true
                                that.startImageAnalysis()
                            }
                        }) {
                            Text(if (cameraStarted.value) "停止" else "开始")
                        }

                        Spacer(modifier = Modifier.height(10.dp))

                        Button(onClick = {
                            that.switchCamera()
                        }) {
                            Text("切换摄像头")
                        }

                        Spacer(modifier = Modifier.height(10.dp))

                        // This button has no action.
                        Button(onClick = {

                        }) {
                            Text("无追随")
                        }
                    }
                }
            }
        }

    }

    /**
     * The empty string is replaced on every start or switch, falling back to "0" when no camera
     * reports the requested facing.
     */
    private var currentCameraId: String = ""

    /**
     * The thread and handler must exist before openCamera, which passes the handler. Only the
     * preview is started here.
     */
    fun startImageAnalysis() {
        backgroundThread = HandlerThread("Demo CameraBackground")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
        // For example, if no camera reports LENS_FACING_BACK, lookup returns null and id "0" is
        // opened.
        currentCameraId = findCameraIdByFacing(CameraCharacteristics.LENS_FACING_BACK) ?: "0"
        frontCamera = false
        openCamera()
    }


    /**
     * The order matters: the repeating request is stopped and pending captures aborted before the
     * session closes, and the session closes before its device. The background thread is stopped
     * last, because camera callbacks are posted to it. Each step is null-safe, so a second call
     * does nothing harmful; a session that a disconnect already closed only skips the first two.
     * Called on the background thread itself (onError), it does not wait for that thread.
     */
    fun closeCamera() {
        try {
            runCatching {
                captureSession?.stopRepeating()
                captureSession?.abortCaptures()
            }
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null

            backgroundThread?.quitSafely()
            try {
                // Joining the current thread from itself would never return, hence the identity
                // check.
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
     * All three callbacks run on backgroundHandler's thread, because openCamera passes that
     * handler.
     */
    private val stateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // This must be stored before createPreviewSession, which dereferences cameraDevice
            // with !!.
            this@TestCameraActivity.cameraDevice = camera
            createPreviewSession()
        }

        // Only the device object is closed; the fields keep their values until closeCamera or
        // switchCamera clears them.
        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
        }

        // This runs on the background thread, so closeCamera quits it without joining.
        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            closeCamera()
        }

    }

    /**
     * Any failure, such as a SecurityException without camera permission or a bad id, is logged,
     * and no stateCallback call follows.
     */
    private fun openCamera() {
        try {
            val manager =
                CherrySipSDK.applicationContext
                    .getSystemService(CAMERA_SERVICE) as CameraManager
            manager.openCamera(currentCameraId, stateCallback, backgroundHandler)
        } catch (e: Exception) {
            e.printStackTrace()
            logE("open camera error")
        }
    }

    /**
     * It returns silently when no texture is ready, which leaves the device open with no session.
     */
    private fun createPreviewSession() {
        val texture = textureView?.surfaceTexture
            ?: return
        try {
            // The same Surface is both the session output and the request target; a request target
            // must be one of the session's outputs.
            val previewSurface = Surface(texture)
            cameraDevice!!.createCaptureSession(
                listOf(previewSurface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        try {
                            // Stored so closeCamera and switchCamera can stop and close it.
                            captureSession = session
                            previewRequestBuilder =
                                session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                            previewRequestBuilder?.apply {
                                addTarget(previewSurface)
                                // Continuous autofocus
                                set(
                                    CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                )
                                // Continuous auto-exposure
                                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                                // With a null listener, per-frame results are not observed. The
                                // request repeats until stopRepeating or the session closes.
                                session.setRepeatingRequest(build(), null, backgroundHandler)
                            }
                        } catch (e: Exception) {
                            // Also a device or session closed meanwhile (switch or stop pressed).
                            e.printStackTrace()
                        }
                    }

                    // A failed configuration is ignored: no preview and no log.
                    override fun onConfigureFailed(session: CameraCaptureSession) {}
                },
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * The camera is closed first, so it stops drawing before the texture it targets is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        closeCamera()
        textureView?.surfaceTexture?.release()
    }

    /**
     * Returns the first id, in cameraIdList order, whose LENS_FACING equals facing. It returns
     * null when none match or the list cannot be read. For example, with ids ["0","1"] and "1"
     * facing front, asking for LENS_FACING_FRONT returns "1".
     */
    private fun findCameraIdByFacing(facing: Int): String? {
        val manager = getSystemService(CAMERA_SERVICE) as CameraManager
        try {
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                val cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (cameraFacing != null && cameraFacing == facing) {
                    return id
                }
            }
        } catch (cae: CameraAccessException) {
            Log.e("CherrySip", "Cannot access camera list.", cae)
        }
        return null
    }

    /**
     * The background thread is kept, so the new camera's callbacks reuse it. Only the session and
     * device are closed before reopening. Once stopped, this does nothing.
     */
    private fun switchCamera() {
        // Stopped: no thread for the callbacks; the next start opens the back camera anyway.
        backgroundThread ?: return
        // The session is closed before its device, the same order closeCamera uses.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null

        // For example, false becomes true, which selects LENS_FACING_FRONT below.
        frontCamera = !frontCamera
        currentCameraId = findCameraIdByFacing(
            if (frontCamera) CameraCharacteristics.LENS_FACING_FRONT
            else CameraCharacteristics.LENS_FACING_BACK
        ) ?: "0"

        // It reuses the running handler; the new device's onOpened builds a fresh session on the
        // same TextureView.
        openCamera()
    }
}
