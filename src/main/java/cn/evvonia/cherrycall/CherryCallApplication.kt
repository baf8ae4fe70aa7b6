/*
 * Sets up shared utilities in every process except the ":push" one, and starts the SIP stack only
 * after the user's permission consent has been stored in preferences. onCreate keeps the singleton
 * and initializes preferences, page stack and logging. It then launches two long-lived collectors
 * on a process-wide IO scope: one sends the user to the login screen on an unauthorized event, the
 * other copies network connectivity into SettingsUtil. startProcess is guarded by a static flag,
 * so its heavy initialization runs at most once per process; onCreate calls it when consent was
 * already stored.
 */
package cn.evvonia.cherrycall

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import cn.evvonia.cherrycall.service.RefreshAndNotificationService
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.login.LoginActivity
import cn.evvonia.cherrycall.utils.LocaleHelper
import cn.evvonia.cherrycall.utils.LogUtil
import cn.evvonia.cherrycall.utils.PageStackUtil
import cn.evvonia.cherrycall.utils.PinyinUtils
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.SoundPlayUtil
import cn.evvonia.cherrycall.utils.SPUtil
import cn.evvonia.cherrycall.utils.getBooleanInSp
import cn.evvonia.cherrycall.utils.getIntInSp
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logI
import cn.evvonia.cherrycall.utils.putInSp
import com.evvonia.cherrysip.CherrySipSDK
import com.evvonia.cherrysip.managers.CSAudioManager
import com.evvonia.cherrysip.managers.CSNetManager
import com.evvonia.cherrysip.managers.CherrySipManager
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@HiltAndroidApp
class CherryCallApplication : Hilt_CherryCallApplication() {
    companion object {
        // Assigned in onCreate() of the main process.
        lateinit var instance: CherryCallApplication
            private set

        /**
         * Set before any init work in startProcess, so a failure partway through is not retried in
         * this process.
         */
        var hadInitProcess = false
    }

    // 进程级 supervisor scope。onCreate 启动订阅，进程死时随之销毁。
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context applies the chosen locale to resources before any other
        // initialization runs.
        super.attachBaseContext(LocaleHelper.applyLocale(base))
    }

    override fun onCreate() {
        super.onCreate()
        // If the pid is not found, the null name becomes empty, which falls through to the
        // main-process branch.
        val currentProcessName = getCurrentProcessName() ?: ""
        if (currentProcessName.contains(":push")) {
            // push process: skip app initialization
        } else {
            instance = this
            // Preferences are initialized first because the consent flag read below and the later
            // preference getters depend on SPUtil.
            SPUtil.init("CherryCall", this)
            PageStackUtil.init(this)
            LogUtil.logLevelSet(LogUtil.LogLevel.INFO.value)
            "APP Launch version->${packageManager.getPackageInfo(packageName, 0).versionName}".logD()
            val hadAgreePermissions = "HAD_AGREE_PERMISSIONS".getBooleanInSp()
            if (hadAgreePermissions)
                startProcess()

            // 全局 unauthorized handler：跳登录页。
            ioScope.launch {
                SettingsUtil.unauthorizedEvent.collect {
                    // Skips events while the login screen is already on top, so repeated
                    // unauthorized responses do not relaunch it.
                    if (PageStackUtil.isTopActivity(LoginActivity::class.java)) {
                        "unauthorizedEvent ignored: already on LoginActivity".logI()
                        return@collect
                    }
                    PageStackUtil.clear()
                    SettingsUtil.clearPlatformLoginState()
                    val loginIntent = Intent(this@CherryCallApplication, LoginActivity::class.java).apply {
                        // NEW_TASK is required to start an activity from the application context,
                        // and CLEAR_TASK drops the existing back stack.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(loginIntent)
                }
            }

            // 网络状态监听：CherrySip SDK 通过 Flow 推送变化。
            ioScope.launch {
                // collectLatest cancels an unfinished handler when a newer change arrives; the
                // emitted value is ignored and connectivity is re-queried directly.
                CSNetManager.netConnectFlow.collectLatest {
                    val isConnected = CSNetManager.checkNetConnect()
                    ("网络连接" + if (isConnected) "正常" else "异常").logI()
                    SettingsUtil.isConnectedNet.value = isConnected
                }
            }
        }
    }

    private fun getCurrentProcessName(): String? {
        val myPid = android.os.Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (info in activityManager.runningAppProcesses) {
            if (info.pid == myPid) {
                return info.processName
            }
        }
        return null
    }

    private val configParams: Map<String, String>
        get() {
            val params = HashMap<String, String>()
            val sipListeningPort = "sip_listening_port".getStringInSp("")
            if (sipListeningPort.isNotEmpty())
                params["sip_listen"] = "0.0.0.0:$sipListeningPort"
            return params
        }

    fun startProcess() {
        if (hadInitProcess) {
            return
        }
        hadInitProcess = true

        // Persisting consent here makes onCreate call startProcess automatically on later
        // launches.
        putInSp(true, "HAD_AGREE_PERMISSIONS")

        // 拼音
        PinyinUtils.init(this)

        SoundPlayUtil.init(this)

        startForegroundService(Intent(this, RefreshAndNotificationService::class.java))

        SipManager.setToIdle()

        // The SDK is initialized with configParams before the stored microphone gain is applied
        // and the stack is started.
        CherrySipSDK.initLogUtil(this, false)
        CherrySipSDK.initCherrySip(this, configParams)
        val microphoneGain = "microphone_gain".getIntInSp()
        CSAudioManager.setAudioGainPercent(microphoneGain)
        CherrySipManager.startCherrySip()
    }
}
