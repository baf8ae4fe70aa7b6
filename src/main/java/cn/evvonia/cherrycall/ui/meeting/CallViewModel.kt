/*
 * Runs the call screen. onCreate opens a Verto WebSocket for translation messages, starts a
 * one-second clock, and collects SipManager.callState. That collector switches the dialing and
 * end-of-call UI, looks up the channel UUID once connected so translation can be subscribed, and
 * emits "finish activity" when the call ends. The Compose state fields are read and written by the
 * UI. The TextureView transform is recomputed from a remote video size polled every 500 ms.
 * onCleared stops the clock and disconnects Verto.
 */
package cn.evvonia.cherrycall.ui.meeting

import dagger.hilt.android.lifecycle.HiltViewModel
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.utils.CallTranslationUtil
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.logE
import cn.evvonia.cherrycall.utils.logI
import cn.evvonia.cherrycall.verto.TranslationMessage
import cn.evvonia.cherrycall.verto.VertoClient
import com.evvonia.cherrysip.managers.CSAudioManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

@HiltViewModel
class CallViewModel @Inject constructor() : BaseViewModel() {
    companion object{
        private const val TAG = "CallViewModel"
    }

    var isVideoCall = false

    /**
     * Holds three entries: date as "M/d", time as "HH:mm", and short weekday. They stay empty
     * strings until the clock's first tick.
     */
    private val _dateTime = MutableLiveData<List<String>>(mutableListOf("", "", ""))
    val dateTime: LiveData<List<String>> get() = _dateTime

    val isVideoOff: MutableState<Boolean> = mutableStateOf(false)

    var isAudioMute: MutableState<Boolean> = mutableStateOf(false)
    var isOutVoice: MutableState<Boolean> = mutableStateOf(false)
    var showKeyboard : MutableState<Boolean> = mutableStateOf(false)
    var keyboardContent : MutableState<String> = mutableStateOf("")
    var showRemindText : MutableState<String> = mutableStateOf("")
    var showDialing : MutableState<Boolean> = mutableStateOf(true)
    // true 时通话界面显示"正在挂断..."覆盖层，由 endCall() 置位。
    var showEnding: MutableState<Boolean> = mutableStateOf(false)
    var showControlView : MutableState<Boolean> = mutableStateOf(true)

    /**
     * previewWidthIndex selects from this list, so index 0 gives 0.3f and index 1 gives 0.5f;
     * other indexes are outside the list.
     */
    val widthOptions = listOf(0.3f, 0.5f)
    var previewWidthIndex: MutableIntState = mutableIntStateOf(0)

    /**
     * Gates the clock's while loop; stopLoop clears it as well as cancelling timerJob.
     */
    private var loopFlag = false
    var fromPushCall = false
    private var timerJob: Job? = null
    /**
     * Pending delayed finish; an ENDED state with an empty message cancels it before finishing at
     * once.
     */
    var finishJob: Job? = null;
    var hadDealMute = false
    var isLocalCall = false

    var isAnswer = false

    var remoteNumber = ""
    var remoteName: MutableState<String> = mutableStateOf("")
    var isIpAddress = false
    // Verto WebSocket 翻译客户端
    val vertoClient: VertoClient = VertoClient()
    var showTranslationOverlay: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Filled by the Verto listener as messages arrive and cleared each time connectVerto runs.
     */
    val translateMessages = mutableStateListOf<TranslationMessage>()

    fun onCreate() {
        connectVerto()
        startLoop()
        ioScope.launch {
            // ENDED with no reason finishes immediately. ENDED with a reason shows it for 3
            // seconds first. CONNECTED hides dialing and starts the UUID lookup.
            SipManager.callState.collect { st ->
                if (st.status == cn.evvonia.cherrycall.ui.dial.CallStatus.ENDED) {
                    // 通话结束：主动退订翻译订阅
                    vertoClient.unsubscribeTranslation()
                    showDialing.value = false
                    if (st.message.isEmpty()) {
                        // Cancelling here stops a finish already scheduled, for example by
                        // endCall, from running its callback afterwards.
                        finishJob?.cancel()
                        finishJob = null
                        _eventBus.emit("finish activity")
                    } else {
                        // For "peer_busy" the text becomes msg_call_ended followed by
                        // msg_peer_busy_state; an unknown code such as "timeout" is appended
                        // as-is.
                        showRemindText.value = buildCallEndMessage(st.message)
                        finishJob = ioScope.launch {
                            delay(3000)
                            _eventBus.emit("finish activity")
                        }
                    }
                } else if (st.status == cn.evvonia.cherrycall.ui.dial.CallStatus.CONNECTED) {
                    showDialing.value = false
                    // 以 .p 开头的号码不作为显示名
                    val party = st.remoteParty.ifEmpty { st.remoteNumber }
                    // When the party starts with ".p", remoteName keeps whatever value it already
                    // had.
                    if (!party.startsWith(".p")) remoteName.value = party
                    // Reapplies the speaker choice the user may have toggled while still dialing.
                    CSAudioManager.setSpeakerPhoneEnable(isOutVoice.value)
                    // 查询通道 UUID，用于订阅 Verto 翻译
                    ioScope.launch {
                        safeApiSpecialExecute {
                            // An aor of the form "sip:1001@host" becomes "sip:1001" and then
                            // "1001". With no current UA the name is empty.
                            val userName = SipManager.currentUa?.account?.aor.orEmpty()
                                .substringBefore("@").substringAfter(":")
                            CherryCallRetrofitClient.service.fetchChannelUuids(userName, remoteNumber)
                        }.onSuccess { bean ->
                            val uuid = bean.uuids?.firstOrNull()?.uuid.orEmpty()
                            if (uuid.isNotEmpty()) {
                                logI("通道 UUID 查询成功(dest_number=$remoteNumber): $uuid", TAG)
                                trySubscribeTranslation(uuid)
                            } else {
                                logE("通道 UUID 查询成功但 uuids 为空(dest_number=$remoteNumber): $bean", TAG)
                            }
                        }.onFailure { e ->
                            logE("通道 UUID 查询失败(dest_number=$remoteNumber): ${e.message}", TAG)
                        }
                    }
                } else if (st.status == cn.evvonia.cherrycall.ui.dial.CallStatus.DIALING) {
                    showDialing.value = true
                }
            }
        }
    }

    /** 连接 Verto WebSocket：onVertoConnected → login。*/
    private fun connectVerto() {
        translateMessages.clear()
        showTranslationOverlay.value = false

        val platformDomain = getStringInSp("PLATFORM_DOMAIN")
        val platformAccount = getStringInSp("PLATFORM_ACCOUNT_NUMBER")
        val platformPassword = getStringInSp("PLATFORM_ACCOUNT_PASSWORD")

        // Only domain and account are checked, so an empty password still attempts login. When
        // skipping, no listener is set and connect is never called.
        if (platformDomain.isEmpty() || platformAccount.isEmpty()) {
            logI("Verto 跳过连接：平台域名/分机号为空（游客或本地账号场景）", TAG)
            return
        }

        // The listener is set before connect so the connected callback can trigger loginVerto;
        // login is not called directly.
        vertoClient.listener = (object : VertoClient.Listener {
            override fun onVertoConnected() {
                vertoClient.loginVerto(platformDomain, platformAccount, platformPassword )
            }
            override fun onVertoError(error: JSONObject) {
                logE("Verto 服务器错误: $error", TAG)
            }
            override fun onVertoDisconnected(error: String?) {
                logI("Verto 连接断开: ${error ?: "正常关闭"}", TAG)
            }
            override fun onReceiveTranslateMessage(translation: TranslationMessage) {
                translateMessages.add(translation)
            }
        })
        vertoClient.connect("wss://$platformDomain/ws")
    }

    /**
     * 订阅通话翻译：仅在 CallTranslationUtil.isEnabled() 为 true 时订阅。
     */
    private fun trySubscribeTranslation(uuid: String) {
        // The setting is read at subscribe time, so it reflects its value when the call connects,
        // not when the screen opened.
        if (!CallTranslationUtil.isEnabled()) {
            logI("通话翻译未开启，跳过订阅", TAG)
            return
        }
        vertoClient.subscribeTranslation(uuid)
    }

    override fun onCleared() {
        // The clock and Verto socket are released before the base class clears.
        stopLoop()
        vertoClient.disconnect()
        super.onCleared()
    }

    // 通话页实时时钟（只更新 _dateTime）。
    private fun startLoop() {
        loopFlag = true
        viewModelScope.launch {
            // The inner job is a child of the outer launch; both live in viewModelScope and end
            // when the view model is cleared.
            timerJob = launch {
                while (loopFlag) {
                    val now = LocalDateTime.now()
                    val locale = Locale.getDefault()
                    // setValue is allowed here because viewModelScope runs on the main dispatcher.
                    _dateTime.value = mutableListOf(
                        now.format(DateTimeFormatter.ofPattern("M/d", locale)),
                        now.format(DateTimeFormatter.ofPattern("HH:mm")),
                        now.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
                    )
                    delay(1000)
                }
            }
        }
    }

    /** 停止时钟协程（在 ViewModel.onCleared 时调用）。 */
    private fun stopLoop() {
        loopFlag = false
        timerJob?.cancel(); timerJob = null
    }

    /**
     * 根据远端视频分辨率为 TextureView 应用缩放矩阵；远端分辨率未知时先用 preferResolution，
     * 轮询拿到真实分辨率后重算。
     */
    fun setupTextureViewWithDynamicSize(textureView: TextureView) {
        // 视图尺寸变化(且非零)时重算矩阵
        textureView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val newWidth = right - left
            val newHeight = bottom - top
            // Pure moves with unchanged size, and zero-size layouts, are ignored.
            if (newWidth > 0 && newHeight > 0 && (newWidth != oldRight - oldLeft || newHeight != oldBottom - oldTop)) {
                applyRemoteVideoFit(textureView)
            }
        }
        // Applies right away. If the view has not been measured yet, this returns early and the
        // layout listener covers it later.
        applyRemoteVideoFit(textureView)
        watchRemoteVideoSize(textureView)
    }

    /** 远端视频实际分辨率：null 表示尚未查询到，applyRemoteVideoFit 用 preferResolution 兜底。 */
    private var actualRemoteSize: Size? = null
    /** 远端尺寸轮询协程。 */
    private var remoteSizeJob: Job? = null

    /**
     * 每 500ms 调 SipManager.queryRemoteVideoSize() 轮询远端分辨率，变化时更新 actualRemoteSize 并重算矩阵。
     */
    private fun watchRemoteVideoSize(textureView: TextureView) {
        // Any earlier poll is cancelled, so a second setup call leaves only one poller, bound to
        // the newest view.
        remoteSizeJob?.cancel()
        remoteSizeJob = viewModelScope.launch {
            var last: Size? = null
            while (isActive) {
                val actual = SipManager.queryRemoteVideoSize()
                // A null query keeps the last known size instead of falling back to the preferred
                // resolution.
                if (actual != null && actual != last) {
                    actualRemoteSize = actual
                    logI("remote video size -> ${actual.width}x${actual.height}")
                    applyRemoteVideoFit(textureView)
                    last = actual
                }
                delay(500)
            }
        }
    }

    /** 是否启用视频缩放适配；false 时不修改视频矩阵。 */
    var videoFitEnabled = true
    /**
     * 视频尺寸自适应：以远端分辨率(actualRemoteSize；未知用 preferResolution 兜底)等比缩放并居中，
     * 只设 TextureView 的 Matrix。横屏(ROTATION_90)时交换宽高计算缩放并旋转 270°。
     */
    fun applyRemoteVideoFit(textureView: TextureView) {
        if (!videoFitEnabled) return
        // actualRemoteSize stays null until the poll reports a size, so the first frames are
        // fitted to the configured preferred resolution.
        val remote = actualRemoteSize ?: SettingsUtil.getPreferResolution()
        val rw = remote.width.toFloat()
        val rh = remote.height.toFloat()
        val vw = textureView.width.toFloat()
        val vh = textureView.height.toFloat()
        // Guards the divisions below against zero sizes.
        if (rw <= 0f || rh <= 0f || vw <= 0f || vh <= 0f) return
        val m = android.graphics.Matrix()
        // With no attached display, rotation is treated as 0 and the portrait branch runs.
        val rot = textureView.display?.rotation ?: 0 // 0=竖屏, 1=横屏(ROTATION_90)
        logI("applyRemoteVideoFit view=${vw.toInt()}x${vh.toInt()} video=${rw.toInt()}x${rh.toInt()} displayRotation=$rot")
        if (rot == Surface.ROTATION_90) {
            // 横屏：宽高交换后等比缩放，再以中心旋转 270°
            val scale = minOf(vw / rh, vh / rw)
            m.setScale(rw * scale / vw, rh * scale / vh, vw / 2f, vh / 2f)
            m.postRotate(270f, vw / 2f, vh / 2f)
        } else {
            // 其余方向：按视图尺寸等比缩放并居中
            val scale = minOf(vw / rw, vh / rh)
            m.setScale(rw * scale / vw, rh * scale / vh, vw / 2f, vh / 2f)
        }
        // The new matrix replaces the previous transform, so repeated calls do not accumulate.
        textureView.setTransform(m)
    }

    /** 结束通话，3 秒后回调 callback。
     */
    fun endCall(callback: () -> Unit) {
        // Shown before hanging up so the overlay appears even if the SIP end takes time.
        showEnding.value = true   // 立即显示挂断中覆盖层
        SipManager.endCall(false)
        // finishJob is replaced here. A later ENDED state with an empty message cancels this job,
        // and then the callback never runs.
        finishJob = ioScope.launch {
            delay(3000)
            callback.invoke()
        }
    }

    /**
     * 将通话结束原因码转换为提示文案，未知原因码原样拼接。
     */
    private fun buildCallEndMessage(content: String): String {
        //字符串挂断原因转换
        return CherryCallApplication.instance.resources.run {
            // The known reason codes map to localized text. Any other code, including an empty
            // one, is appended unchanged after the "call ended" prefix.
            getString(R.string.msg_call_ended) + when (content) {
                "peer_bye" -> getString(R.string.msg_peer_bye)
                "call_failed" -> getString(R.string.msg_call_failed_state)
                // 对端忙
                "peer_busy" -> getString(R.string.msg_peer_busy_state)
                else -> content
            }
        }

    }
}
