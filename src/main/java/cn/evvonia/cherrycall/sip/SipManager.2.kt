package cn.evvonia.cherrycall.sip

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Size
import android.view.TextureView
import androidx.compose.runtime.mutableIntStateOf
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.ui.dial.CallState
import cn.evvonia.cherrycall.ui.dial.CallStatus
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.TimeData
import cn.evvonia.cherrycall.utils.getBooleanInSp
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logI
import com.evvonia.cherrysip.baresip.Call
import com.evvonia.cherrysip.baresip.CallType
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.managers.CherrySipManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SipManager {

    /**
     * Defaults to true when the setting was never stored.
     */
    val noRegisterCallMode: Boolean get() = getBooleanInSp("SIP_NO_REGISTER_CALL_MODE", true)

    fun queryRemoteVideoSize(): Size? {
        // decoderInfo is read inside runCatching, so any exception becomes null instead of
        // propagating.
        val info = runCatching { currentCall?.decoderInfo }.getOrNull() ?: return null
        if (info.width <= 0 || info.height <= 0) return null
        // Decoder size is reported with the longer side as height, so 1280x720 becomes Size(720,
        // 1280); a missing call or a non-positive dimension gives null.
        return if (info.width > info.height) Size(info.height, info.width)
        else Size(info.width, info.height)
    }

    /**
     * Runs on first access to SipManager, so CherryCallApplication.instance must already be set.
     */
    private val dbRepository: DBRepository = DBRepository(AppDatabase.getDatabase(CherryCallApplication.instance))
    /**
     * With SupervisorJob, a failing task does not cancel sibling tasks or the event collector.
     */
    private val managerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val _sipList = MutableStateFlow<List<SipAccount>>(mutableListOf())
    val sipList: StateFlow<List<SipAccount>> = _sipList
    val sipUAList = mutableListOf<UserAgent>()
    private val _callState = MutableStateFlow<CallState>(CallState())
    val callState: StateFlow<CallState> = _callState
    private val _callDuration = MutableStateFlow<TimeData>(TimeData())
    val callDuration: StateFlow<TimeData> = _callDuration
    private var timerJob: Job? = null
    var currentUa: UserAgent? = null
    val refreshInfo = mutableIntStateOf(0)
    private var currentCall: Call? = null
    private var currentHistoryId: Int = 0
    var isReject: Boolean = false
    var staticBitmap: Bitmap? = null

    init {
        // 持续收集 CherrySip 的事件
        managerScope.launch {
            // Collection starts on first access to the object and lasts as long as managerScope.
            CherrySipManager.eventFlow.collect { event -> onSipEvent(event) }
        }
    }

    suspend fun fillSipList() {
        // The whole list is replaced so StateFlow observers receive a new value.
        _sipList.value = dbRepository.getAllSipAccount().toMutableList()
    }

    fun deleteSipAndUa(id:Int, callback: ()->Unit) {
        managerScope.launch { deleteSipAndUaTask(id, callback) }
    }

    fun getCurrentCallID(): String? {
        return currentCall?.callId()
    }
    fun deletePlatformSipAndUa(callback: () -> Unit ){
        managerScope.launch { deletePlatformSipAndUaTask(callback) }
    }
    fun cancelSipAndUa(id:Int, callback: ()->Unit) {
        managerScope.launch { cancelSipAndUaTask(id, callback) }
    }

    fun registerSipAndUa(id:Int, callback: ()->Unit) {
        managerScope.launch { registerSipAndUaTask(id, callback) }
    }

    fun registerByExtn(extn: String, callback: () -> Unit) {
        managerScope.launch { registerByExtnTask(extn, callback) }
    }

    fun registerBySipAccount(account: SipAccount, callback: () -> Unit) {
        managerScope.launch { registerBySipAccountTask(account, callback) }
    }

    fun registerByThirdSipAccount(account: SipAccount, callback: () -> Unit) {
        managerScope.launch { registerByThirdSipAccountTask(account, callback) }
    }

    fun getSipUaState(domain: String, name: String):Boolean {
        return sipUAList.indexOfFirst {
            // The scheme is stripped from domain, then domain and name are each matched as
            // substrings of the aor.
            it.account.aor.contains(domain.replace("https://", "").replace("http://", "")) && it.account.aor.contains(name)
        } != -1
    }

    fun addOneSipAccount(name: String, domain: String, extn: String, server: String, port: String, pwd: String = "", callback: (Boolean) -> Unit) {
        // The task takes domain before name and pwd before server; keep the arguments in this
        // order if either signature changes.
        managerScope.launch { addOneSipAccountTask(domain, name, extn, pwd, server, port, callback) }
    }

    fun addOneSipAccountAndRegister(
        name: String,
        domain: String,
        extn: String,
        pwd: String,
        server: String,
        port: String,
        callback: (Boolean) -> Unit,
        transport: SipTransport = SipTransport.UDP,
    ) {
        // Same reordering as addOneSipAccountTask, with transport moved to second position.
        managerScope.launch { addOneSipAccountAndRegisterTask(domain, transport, name, extn, pwd, server, port, callback) }
    }

    private fun createAndRegisterAOR(registerName: String, domain: String, extn: String, pwd: String, outbound: String, transport: SipTransport = SipTransport.UDP) {
        val ret =
            """
           "$registerName" <sip:$extn@$domain>;auth_user="$extn";auth_pass="$pwd";audio_codecs=opus/48000/1,PCMU/8000/1,PCMA/8000/1;outbound="sip:$outbound;transport=${transport.value}";video_codecs=H264;100rel=no;mwi=no;ptime=20;regint=300;regq=0.5;pubint=0;inreq_allowed=yes;call_transfer=yes;extra="tel_provider=$domain;default_account=1"
        """.trimIndent()
        // The password is masked before logging; the AOR sent to CherrySipManager still carries
        // it.
        logD("createAndRegisterAOR -> ${ret.replace("auth_pass=\"$pwd\"", "auth_pass=\"***\"")}")
        CherrySipManager.register(ret);
    }

    /**
     * 无密码账号注册，是否启用免注册模式由设置项 SIP_NO_REGISTER_CALL_MODE 决定
     * 免注册模式：
     * - regint=0，AOR 不向平台发起注册
     * - pwd 非空时携带 auth_pass
     * - 复用已存在的 UA，并通过 registerUnregisteredUa 注入 Authorization 头
     * 非免注册模式：
     * - 不携带密码，regint=300，交由 CherrySipManager 注册
     */
    private fun createAndRegisterAORWithoutPwd(
        registerName: String,
        domain: String,
        extn: String,
        outbound: String,
        transport: SipTransport = SipTransport.UDP,
        pwd: String = "",
    ) {
        // Cleared so that in no-register mode the reused or new UA can become current through
        // registerUnregisteredUa.
        currentUa = null
        val noRegister = noRegisterCallMode
        val regint = if (noRegister) 0 else 300
        // 仅在免注册模式且 pwd 非空时携带 auth_pass
        val ret =
            """
           "$registerName" <sip:$extn@$domain>;auth_user="$extn"${if (noRegister && pwd.isNotEmpty()) ";auth_pass=\"$pwd\"" else ""};audio_codecs=opus/48000/1,PCMU/8000/1,PCMA/8000/1;outbound="sip:$outbound;transport=${transport.value}";video_codecs=H264;100rel=no;mwi=no;ptime=20;regint=$regint;regq=0.5;pubint=0;inreq_allowed=yes;call_transfer=yes;extra="tel_provider=$domain;default_account=1"
        """.trimIndent()
        logD("createAndRegisterAORWithoutPwd(noRegister=$noRegister) -> ${ret.replace("auth_pass=\"$pwd\"", "auth_pass=\"***\"")}")
        if (noRegister) {
            // 复用已存在的 UA
            val exist = UserAgent.ofAor(ret)
            if (exist == null) {
                // 直接调用 uaAlloc，UA 由 UA_CREATED 事件登记
                logI("no-register mode uaAlloc -> ${UserAgent.uaAlloc(ret)}，UA 由 UA_CREATED 事件登记")
            } else if (pwd.isNotEmpty() && exist.account.authPass != pwd) {
                // Destroying the UA here would drop the call in progress, so it is rebuilt only
                // when idle.
                if (exist.currentCall() == null) {
                    // 密码变更 + 无活跃通话：销毁重建
                    logI("no-register ua 分机密码已变更，销毁重建 -> ${exist.account.aor}")
                    // Remove the UA from the list and clear currentUa before destroying it, so no
                    // stale reference to the destroyed UA stays reachable.
                    sipUAList.remove(exist)
                    if (currentUa === exist) currentUa = null
                    exist.remove()
                    exist.destroy()
                    logI("no-register mode uaAlloc -> ${UserAgent.uaAlloc(ret)}，UA 由 UA_CREATED 事件登记")
                } else {
                    // 有活跃通话，本次沿用旧 account
                    logI("no-register ua 密码已变更但存在活跃通话，本次沿用旧 account")
                    registerUnregisteredUa(exist)
                }
            } else {
                logI("no-register mode 复用已存在的 ua -> ${exist.account.aor}")
                registerUnregisteredUa(exist)
            }
        } else {
            CherrySipManager.register(ret)
        }
    }

    /**
     * 免注册 SIP 账号的 UA 使用前，把当前 userToken 注入到 Authorization 请求头，
     * 无 token（未登录）时不注入；随后登记到 sipUAList 并刷新界面。
     */
    private fun registerUnregisteredUa(ua: UserAgent) {
        val token = getStringInSp("PLATFORM_USER_TOKEN")
        // Removing first keeps repeated calls from stacking Authorization headers. Without a
        // token, the old header is dropped and none is added.
        ua.removeCustomSipHeader("Authorization")
        if (token.isNotEmpty()) {
            ua.addCustomSipHeader("Authorization", "Bearer $token")
            logD("免注册 ua 已刷新 Authorization 头 -> ${token.take(8)}…")
        }
        // Deduplicated by aor, so reusing the same UA several times registers it once.
        if (sipUAList.none { it.account.aor == ua.account.aor }) sipUAList.add(ua)
        if (currentUa == null) currentUa = ua
        // Incrementing the counter makes Compose readers recompose after the list or currentUa
        // changes.
        refreshInfo.intValue++
    }

    fun makeVideoCall(
        number: String,
        pv: TextureView,
        textureViews: MutableList<TextureView?>, //分屏用的TextureView
        userAgent: UserAgent?,
        micOn: Boolean,
        videoOn: Boolean,
    ) {
        logI("makeVideoCall number->$number")
        val videoSourceArgs =
            hashMapOf(
                "frameRate" to "30",
                "micEnableOnStart" to if (micOn) "on" else "off",
            )

        if (!videoOn) {
            // With the camera off, a static image is sent instead.
            videoSourceArgs["staticImgVideo"] = "on"
        }

        val sendSize = SettingsUtil.preferResolution
        logI("makeVideoCall number->$number encoderResolution->${sendSize.width}x${sendSize.height}")
        // Only video dials are kept as currentCall. makeAudioCall discards its result, so later
        // answer, mute and digit calls do not reach that call.
        currentCall = CherrySipManager.callDial(number, CallType.Video, pv,
            textureViews, userAgent, sendSize, staticBitmap, videoSourceArgs)
    }

    fun makeAudioCall(number: String, userAgent: UserAgent) {
        CherrySipManager.callDial(number, CallType.Audio, null, mutableListOf(), userAgent)
    }

    fun answerAudioCall() {
        currentCall?.audioAnswer()
    }

    fun answerVideoCall(isMeetingCall: Boolean,
                        pv: TextureView,
                        textureViews: MutableList<TextureView?>,
                        micOn: Boolean,
                        videoOn: Boolean,
    ) {
        val videoSourceArgs = hashMapOf("frameRate" to "30")
        // Meeting calls pass only frameRate. Mic and static-image options apply to other calls
        // only.
        if (!isMeetingCall) {
            videoSourceArgs["micEnableOnStart"] = if (micOn) "on" else "off"
            if (!videoOn) {
                videoSourceArgs["staticImgVideo"] = "on"
            }
        }
        currentCall?.let {
            val sendSize = SettingsUtil.preferResolution
            logI("answerVideoCall resolution->${sendSize.width}x${sendSize.height}")
            CherrySipManager
                .videoAnswer(it, pv, textureViews, sendSize, staticBitmap, videoSourceArgs)
        }
    }

    /**
     * A call counts as active only while the duration timer runs.
     */
    fun currentIsInCall(): Boolean = timerJob != null
    fun endCall(reject: Boolean) {
        managerScope.launch { endCallTask(reject) }
    }

    fun setAudioMute(mute: Boolean) {
        currentCall?.setAudioMute(mute)
    }

    fun setVideoDisable(disable: Boolean) {
        if (disable) {
            // Does nothing when staticBitmap was never created.
            staticBitmap?.let { currentCall?.sendStaticImageVideo(it) }
        } else {
            try {
                currentCall?.vidcfg?.let { cfg ->
                    val sendSize = SettingsUtil.preferResolution
                    // The resolution is restored to the preferred setting before switching back to
                    // the camera.
                    if (cfg.width != sendSize.width || cfg.height != sendSize.height) {
                        logI("setVideoDisable 还原 vidcfg ${cfg.width}x${cfg.height} -> ${sendSize.width}x${sendSize.height}")
                        cfg.width = sendSize.width
                        cfg.height = sendSize.height
                    }
                }
                currentCall?.staticImageVideoToCamera()
                // The bitmap is recycled once the camera is back. createCompositeBitmap must run
                // again before the next disable, or no image is sent.
                staticBitmap?.recycle()
                staticBitmap = null
            } catch (e: Exception) {
                logD("setVideoDisable staticImageVideoToCamera error")
                // On failure the reference is dropped without recycling.
                staticBitmap = null
            }

        }
    }

    fun createCompositeBitmap(context: Context) {
        // The previous bitmap is recycled before it is replaced.
        staticBitmap?.recycle()
        staticBitmap = null
        // Portrait frame with the icon centered. For example, a 192x192 icon gives left = 444 and
        // top = 864.
        val width = 1080
        val height = 1920
        val composite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(composite)

        // 绘制背景颜色
        composite.eraseColor(context.getColor(R.color.black_2b2b2b))

        // 加载图片资源
        val img = BitmapFactory.decodeResource(context.resources, R.mipmap.icon_account)

        // 计算图片应该放置的位置（居中）
        val left = (composite.width - img.width) / 2.0f
        val top = (composite.height - img.height) / 2.0f

        // 将图片绘制到合成图像上
        canvas.drawBitmap(img, left, top, null)

        // 释放资源
        img.recycle()


        staticBitmap = composite
        return
    }

    fun sendDigit(number: Char) {
        currentCall?.sendDigit(number)
    }

    private fun startTimer() {
        // The previous timer is cancelled so only one ever runs; currentIsInCall relies on
        // timerJob being non-null.
        timerJob?.cancel()
        timerJob = managerScope.launch { startTimerTask() }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
        // Duration resets to zero whenever the timer stops.
        _callDuration.value = TimeData()
    }

    private fun translateCallStateMessage(msg: String): String {
        // Checks use substring matching and the first match wins. An empty result means the
        // message has no mapping.
        if (msg.contains("404")) return "call_failed"
        if (msg.contains("486")) return "peer_busy"
        if (msg.contains("480")) return "call_failed"
        if (msg.contains("503")) return "call_failed"
        if (msg.contains("104")) return "peer_bye"
        if (msg.contains("110")) return "call_failed"
        return ""
    }

    fun setToIdle(needDelay: Boolean = false) {
        managerScope.launch { setToIdleTask(needDelay) }
    }

    fun turnAroundCamera() {
        currentCall?.cameraManager?.turnAroundCamera()
    }

    fun showIncomingCallFromNotification(remoteName: String, remoteNumber: String, channel: String) {
        // Ignored while a call exists, so a notification cannot overwrite active call state.
        if (currentCall == null) {
            val nowDate = System.currentTimeMillis()

            val state = CallState(
                name = remoteName,
                status = CallStatus.INCOMING,
                nowDate = nowDate,
                isFromNotification = true,
                channel = channel // 传递通道信息
            )
            // Recorded as an inbound call (isOutBound = false).
            addCallHistory(remoteName, remoteNumber, nowDate, false)
            _callState.value = state
        } else {
            logI("showIncomingCallFromNotification 已有通话  peeruri->${currentCall?.peerUri}")
        }
    }

    /** 获取"本平台"的分机标识：优先取当前 UserAgent account 里的 authUser，为空时取 PLATFORM_ACCOUNT_NUMBER。 */
    fun localExtnKey(): String? =
        currentUa?.account?.authUser?.takeIf { it.isNotBlank() }
            ?: getStringInSp("PLATFORM_ACCOUNT_NUMBER")

    /** 获取"本平台"域名：优先从当前 UserAgent 的 aor 中解析，为空时取 PLATFORM_DOMAIN。 */
    fun localDomainKey(): String? =
        currentUa?.account?.aor
            ?.substringAfter('@', "")
            ?.substringBefore('>')
            ?.substringBefore(';')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: getStringInSp("PLATFORM_DOMAIN")

    fun addCallHistory(remoteName: String, remoteNumber: String, nowTime: Long, isOutBound: Boolean) {
        managerScope.launch { addCallHistoryTask(remoteNumber, remoteName, isOutBound, nowTime) }
    }

}
