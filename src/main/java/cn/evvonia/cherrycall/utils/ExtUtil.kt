/*
 * Builds permission lists for audio and video calls by API level, checks a single permission
 * before asking for it, and shows short toasts. checkAndRequestPermission takes a launcher that
 * the caller has already registered and only dispatches to it, so the result of the request
 * arrives in that launcher's callback, not in onGranted.
 */
package cn.evvonia.cherrycall.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import cn.evvonia.cherrycall.CherryCallApplication

/**
 * From S on, the array adds BLUETOOTH_CONNECT, a runtime permission only from S, so below S
 * RECORD_AUDIO and CAMERA are returned.
 */
fun getCameraPermissionArray(): Array<String> {
    return when {
        // The TIRAMISU branch returns the same three entries as the S branch, so every device on S
        // or later gets the same array.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        }
        else -> {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        }
    }
}

/**
 * Like the camera list without CAMERA; below S it has only RECORD_AUDIO.
 */
fun getAudioPermissionArray(): Array<String> {
    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        }
        else -> {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
    }
}


fun checkAndRequestPermission(
    activity: Activity,
    launcher: ActivityResultLauncher<String>,
    permission: String,
    onGranted: () -> Unit,
    onShowReason: () -> Unit
) {
    // The order matters: a granted permission runs onGranted at once, and only then is the
    // rationale check asked.
    when {
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED -> {
            // 权限已经被授予，执行回调
            onGranted()
        }
        // The rationale check returns true after an earlier denial, letting onShowReason explain
        // before a new request; it returns false before the first request and after a permanent
        // denial.
        activity.shouldShowRequestPermissionRationale(permission) -> {
            // 解释为什么需要这个权限，并让用户确认重新请求
            onShowReason()
        }
        else -> {
            // 直接请求权限
            launcher.launch(permission)
        }
    }
}

/**
 * Uses the application instance as context so it can run without an Activity; Toast needs a Looper
 * thread, normally the main thread.
 */
fun String.showToast() {
    Toast.makeText(CherryCallApplication.instance, this, Toast.LENGTH_SHORT).show()
}
