/*
 * Runs a barcode camera scan screen that beeps and vibrates on a hit, then returns the decoded
 * text to the caller and closes.
 */
package cn.evvonia.cherrycall.ui.scan

import android.app.Activity
import android.content.Intent

import com.google.zxing.Result
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.CameraScan
import com.king.zxing.BarcodeCameraScanActivity

class CaptureActivity : BarcodeCameraScanActivity() {
    override fun initCameraScan(cameraScan: CameraScan<Result>) {
        super.initCameraScan(cameraScan)
        cameraScan.setPlayBeep(true)
        cameraScan.setVibrate(true)
    }

    override fun onScanResultCallback(result: AnalyzeResult<Result>) {
        // A null result still returns RESULT_OK, with an empty string as the text.
        val text = result.getResult()?.text ?: ""
        val intent = Intent()
        intent.putExtra(CameraScan.SCAN_RESULT, text)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
