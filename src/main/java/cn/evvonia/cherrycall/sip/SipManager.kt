/*
 * Holds the app's SIP state in one process-wide object: the stored accounts, the user agents that
 * can place calls, and the single tracked call with its duration timer. A coroutine on
 * managerScope collects CherrySipManager.eventFlow and passes each event to onSipEvent. onSipEvent
 * moves callState through incoming, dialing, connected and ended, and writes a call-history row
 * whose id stays in currentHistoryId for later updates. Most public methods launch a private task
 * that changes the database, builds an AOR line, registers or destroys agents, and then calls
 * back, often after a fixed delay. Call controls act on currentCall, which is set by dialing or by
 * the first call event.
 */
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
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.ui.dial.CallState
import cn.evvonia.cherrycall.ui.dial.CallStatus
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.TimeData
import cn.evvonia.cherrycall.utils.unregisterUa
import cn.evvonia.cherrycall.utils.getBooleanInSp
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logI
import com.evvonia.cherrysip.baresip.Call
import com.evvonia.cherrysip.baresip.CallEvent
import com.evvonia.cherrysip.baresip.CallEventType
import com.evvonia.cherrysip.baresip.CallType
import com.evvonia.cherrysip.baresip.Event
import com.evvonia.cherrysip.baresip.UaEventType
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.baresip.UserAgentEvent
import com.evvonia.cherrysip.managers.CherrySipManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.coroutineContext

object SipManager {

    /**
     * Read from shared preferences on each access, with true as the default, so a settings change
     * applies to the next AOR line built and to the next UA_CREATED event.
     */
    val noRegisterCallMode: Boolean get() = getBooleanInSp("SIP_NO_REGISTER_CALL_MODE", true)

    /**
     * The decoder size is turned to portrait, so width is never larger than height: 1280x720
     * becomes Size(720, 1280). It returns null when there is no call, when the call throws, or
     * when either dimension is zero or negative.
     */
    fun queryRemoteVideoSize(): Size? {
        val info = runCatching { currentCall?.getDecoderInfo() }.getOrNull() ?: return null
        if (info.width <= 0 || info.height <= 0) return null
        return if (info.width > info.height) Size(info.height, info.width)
        else Size(info.width, info.height)
    }

    /**
     * Built when the object is first touched, so CherryCallApplication.instance must already be
     * set by then.
     */
    private val dbRepository: DBRepository = DBRepository(AppDatabase.getDatabase(CherryCallApplication.instance))
    /**
     * SupervisorJob keeps a failing task from cancelling the scope and its sibling coroutines,
     * including the event collector.
     */
    private val managerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val _sipList = MutableStateFlow<List<SipAccount>>(mutableListOf())
    val sipList: StateFlow<List<SipAccount>> = _sipList
    /**
     * Agents that registered or were made usable without registration. The add paths skip an agent
     * whose aor is already present, so each aor appears once.
     */
    val sipUAList = mutableListOf<UserAgent>()
    private val _callState = MutableStateFlow<CallState>(CallState())
    val callState: StateFlow<CallState> = _callState
    private val _callDuration = MutableStateFlow<TimeData>(TimeData())
    val callDuration: StateFlow<TimeData> = _callDuration
    private var timerJob: Job? = null
    /**
     * Set only when empty, by the first REGISTERED event or by registerUnregisteredUa. It is
     * cleared when its agent is destroyed or cancelled, when platform accounts are deleted, and at
     * the start of createAndRegisterAORWithoutPwd.
     */
    var currentUa: UserAgent? = null
    /**
     * A change counter held as Compose state. sipUAList is a plain list, so UI code reads this
     * value and recomposes when it is bumped.
     */
    val refreshInfo = mutableIntStateOf(0)
    /**
     * Only one call is tracked. Progress events for any other call are ignored while this is set.
     */
    private var currentCall: Call? = null
    /**
     * Id of the last inserted history row. Every mark function updates the row with this id.
     */
    private var currentHistoryId: Int = 0
    /**
     * Set by endCallTask and cleared again by setToIdleTask.
     */
    var isReject: Boolean = false
    /**
     * Image sent in place of the camera while video is off. createCompositeBitmap creates it, and
     * ending a call or turning video back on recycles it.
     */
    var staticBitmap: Bitmap? = null

    init {
        // 持续收集 CherrySip 的事件
        managerScope.launch {
            // collect suspends while onSipEvent runs, so events are handled one at a time and in
            // order. A slow database write or the 500 ms idle delay holds back the next event.
            CherrySipManager.eventFlow.collect { event -> onSipEvent(event) }
        }
    }

    /**
     * Turns the SDK's events into the app's state: a created (no-register platform account) or
     * registered UA joins sipUAList; a call's events set currentCall and callState, run the call
     * timer and write the call-history row.
     */
    private suspend fun onSipEvent(event: Event) {
        when (event) {
            is UserAgentEvent -> {
                // Agent events without an agent are dropped.
                val ua = event.ua ?: return
                when (event.revt) {
                    // Only in no-register mode, and only when the new agent's aor holds
                    // "sip:<account>@" of a platform account (fromUser). For example, account
                    // "8001" matches an aor containing "sip:8001@".
                    UaEventType.UA_CREATED -> if (noRegisterCallMode && _sipList.value.any {
                            it.fromUser && ua.account.aor.contains("sip:${it.account}@")
                        }) registerUnregisteredUa(ua)
                    UaEventType.REGISTERED -> {
                        // Duplicates by aor are skipped. currentUa is set only if no agent was
                        // current before.
                        if (sipUAList.none { it.account.aor == ua.account.aor }) sipUAList.add(ua)
                        if (currentUa == null) currentUa = ua
                        refreshInfo.intValue++
                    }
                    UaEventType.REGISTER_FAILED -> {
                        // A failed agent leaves the list, but currentUa is not touched here.
                        sipUAList.remove(ua)
                        refreshInfo.intValue++
                    }
                    else -> {}
                }
            }
            is CallEvent -> {
                val call = event.call
                when (event.cevt) {
                    CallEventType.CALL_INCOMING, CallEventType.CALL_OUTGOING,
                    CallEventType.CALL_PROGRESS, CallEventType.CALL_RINGING -> {
                        // Events with no call, or for a call other than the tracked one, are
                        // ignored, so a second call that arrives during a call does not replace
                        // the first.
                        if (call == null || (currentCall != null && currentCall !== call)) return
                        val incoming = event.cevt == CallEventType.CALL_INCOMING
                        val number = call.peerUri.substringAfter("sip:").substringBefore('@')
                        val name = call.peername().ifBlank { number }
                        // Only the first incoming event for an untracked call writes history.
                        // Later events for the same call fall through to the branches below.
                        if (incoming && currentCall == null) {
                            val now = System.currentTimeMillis()
                            currentCall = call // the row takes isVideoCall from it
                            // A push already wrote the row for this call: only its remote fields change.
                            if (_callState.value.fromNotification) markHistoryRemote(currentHistoryId, name, number)
                            else addCallHistoryTask(number, name, false, now)
                            // A new CallState replaces every field except fromNotification, which
                            // is carried over so the push flag survives.
                            _callState.value = CallState(remoteParty = name, remoteNumber = number,
                                status = CallStatus.INCOMING, isVideoCall = call.isVideoCall(), time = now,
                                fromNotification = _callState.value.fromNotification)
                        } else if (!incoming && _callState.value.status != CallStatus.DIALING) {
                            _callState.value = _callState.value.copy(remoteParty = name, remoteNumber = number,
                                status = CallStatus.DIALING, isVideoCall = call.isVideoCall())
                        }
                        // Also set for outgoing calls, which covers makeAudioCall, because that
                        // method does not store the Call it dials.
                        currentCall = call
                    }
                    // Only the tracked call can connect. The timer starts and the history row gets
                    // callState 1 with an answer time.
                    CallEventType.CALL_CONNECTED -> if (call === currentCall) {
                        _callState.value = _callState.value.copy(status = CallStatus.CONNECTED)
                        startTimer()
                        markCurrentHistoryAnswered()
                    }
                    // A disconnect is accepted with no call, for the tracked call, or when nothing
                    // is tracked. After endCallTask has cleared currentCall, the later disconnect
                    // event still passes.
                    CallEventType.CALL_DISCONNECTED -> if (call == null || call === currentCall || currentCall == null) {
                        // A running timer means CONNECTED was seen, so timerJob serves as the
                        // answered flag. It must be read before stopTimer clears it.
                        val answered = timerJob != null
                        stopTimer()
                        if (answered) markHistoryCompleted(currentHistoryId) else markHistoryReset(currentHistoryId)
                        currentCall = null
                        // The SIP event text is turned into a message key, which is empty when no
                        // known code appears in it.
                        _callState.value = _callState.value.copy(status = CallStatus.ENDED,
                            message = translateCallStateMessage(event.event))
                        // This waits 500 ms and then resets to a blank CallState, so the UI sees
                        // ENDED for about half a second.
                        setToIdleTask(true)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * _sipList starts empty and is filled only here and by the task methods. The UA_CREATED match
     * and registerByExtn see no accounts until then.
     */
    suspend fun fillSipList() {
        _sipList.value = dbRepository.getAllSipAccount().toMutableList()
    }

    /**
     * This returns at once. The callback runs on an IO thread after the task ends, and also when
     * the id is not found.
     */
    fun deleteSipAndUa(id:Int, callback: ()->Unit) {
        managerScope.launch { deleteSipAndUaTask(id, callback) }
    }

    /**
     * Null when no call is tracked.
     */
    fun getCurrentCallID(): String? {
        return currentCall?.callId()
    }
    /**
     * Removes every platform (fromUser) account. See deletePlatformSipAndUaTask.
     */
    fun deletePlatformSipAndUa(callback: () -> Unit ){
        managerScope.launch { deletePlatformSipAndUaTask(callback) }
    }
    /**
     * Unregisters the account but keeps its row. The callback runs only if the database update
     * succeeds.
     */
    fun cancelSipAndUa(id:Int, callback: ()->Unit) {
        managerScope.launch { cancelSipAndUaTask(id, callback) }
    }

    /**
     * An unknown id or a failed update ends the task without calling back.
     */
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
            // The scheme is stripped from domain, which is matched as a substring of the aor; name
            // must be its whole user part ("sip:<name>@").
            it.account.aor.contains(domain.replace("https://", "").replace("http://", "")) && it.account.aor.contains("sip:$name@")
        } != -1
    }

    /**
     * The arguments are passed to the task in its own order (domain, name, extn, pwd, server,
     * port). The callback reports whether a row was inserted or changed.
     */
    fun addOneSipAccount(name: String, domain: String, extn: String, server: String, port: String, pwd: String = "", callback: (Boolean) -> Unit) {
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
        // Transport defaults to UDP here, while SipTransport.fromValue falls back to TCP for
        // unknown stored values.
        managerScope.launch { addOneSipAccountAndRegisterTask(domain, transport, name, extn, pwd, server, port, callback) }
    }

    /**
     * Builds a baresip-style account line that carries the password, a fixed codec list, the
     * outbound proxy with its transport, and regint=300, so this account registers. The line goes
     * to CherrySipManager.register.
     */
    private fun createAndRegisterAOR(registerName: String, domain: String, extn: String, pwd: String, outbound: String, transport: SipTransport = SipTransport.UDP) {
        val ret =
            """
           "$registerName" <sip:$extn@$domain>;auth_user="$extn";auth_pass="$pwd";audio_codecs=opus/48000/1,PCMU/8000/1,PCMA/8000/1;outbound="sip:$outbound;transport=${transport.value}";video_codecs=H264;100rel=no;mwi=no;ptime=20;regint=300;regq=0.5;pubint=0;inreq_allowed=yes;call_transfer=yes;extra="tel_provider=$domain;default_account=1"
        """.trimIndent()
        // The password is masked in the log by replacing its exact auth_pass text.
        logD("createAndRegisterAOR -> ${ret.replace("auth_pass=\"$pwd\"", "auth_pass=\"***\"")}")
        // An agent left with another password (a failed or deleted account) would register its old line.
        UserAgent.ofAor(ret)?.takeIf { it.account.authPass != pwd }?.let { destroyUa(it) }
        // The outcome comes back through the REGISTERED or REGISTER_FAILED events that onSipEvent
        // handles.
        CherrySipManager.register(ret);
    }

    /**
     * Deletes an idle agent for good, so that the next line for its AoR gets a new one; an agent
     * in a call is kept. It leaves the list and currentUa before it is destroyed, so no stale
     * reference to the destroyed UA stays reachable.
     */
    private fun destroyUa(ua: UserAgent) {
        // An agent in a call is left alone, so callers may find it still present afterwards.
        if (ua.currentCall() != null) return
        sipUAList.remove(ua)
        if (currentUa === ua) currentUa = null
        ua.remove()
        ua.destroy()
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
        // Cleared so that the next agent made usable here, or by a REGISTERED event, becomes
        // current.
        currentUa = null
        val noRegister = noRegisterCallMode
        // With regint 0 the line never registers with the platform. With 300 the line is handed to
        // CherrySipManager to register, and it carries no password.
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
                if (exist.currentCall() == null) {
                    // 密码变更 + 无活跃通话：销毁重建
                    logI("no-register ua 分机密码已变更，销毁重建 -> ${exist.account.aor}")
                    // The old agent is destroyed before uaAlloc, so the new agent gets the new
                    // password. Its UA_CREATED event then adds it to the list.
                    destroyUa(exist)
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
            // Without no-register mode there is no reuse or destruction here; the line is always
            // sent to register.
            CherrySipManager.register(ret)
        }
    }

    /**
     * 免注册 SIP 账号的 UA 使用前，把当前 userToken 注入到 Authorization 请求头，
     * 无 token（未登录）时不注入；随后登记到 sipUAList 并刷新界面。
     */
    private fun registerUnregisteredUa(ua: UserAgent) {
        // An empty token means no user is logged in, and then no header is added.
        val token = getStringInSp("PLATFORM_USER_TOKEN")
        // The old header is removed first, so a previous token never stays and a logout leaves the
        // agent with no Authorization header.
        ua.removeCustomSipHeader("Authorization")
        if (token.isNotEmpty()) {
            ua.addCustomSipHeader("Authorization", "Bearer $token")
            // Only the first 8 characters of the token are logged.
            logD("免注册 ua 已刷新 Authorization 头 -> ${token.take(8)}…")
        }
        if (sipUAList.none { it.account.aor == ua.account.aor }) sipUAList.add(ua)
        if (currentUa == null) currentUa = ua
        refreshInfo.intValue++
    }

    /**
     * The video source options ask for 30 fps and set the mic state at start. When the camera is
     * off, staticImgVideo sends staticBitmap instead. The returned Call becomes currentCall and
     * may be null.
     */
    fun makeVideoCall(
        number: String,
        pv: TextureView,
        textureViews: MutableList<TextureView>, //分屏用的TextureView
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
            videoSourceArgs["staticImgVideo"] = "on"
        }

        // The encoder size comes from the preferred resolution in settings.
        val sendSize = SettingsUtil.getPreferResolution()
        logI("makeVideoCall number->$number encoderResolution->${sendSize.width}x${sendSize.height}")
        currentCall = CherrySipManager.callDial(number, CallType.Video, pv,
            textureViews, userAgent, sendSize, staticBitmap, videoSourceArgs)
    }

    /**
     * The returned Call is not stored. currentCall is picked up from the outgoing call event
     * instead.
     */
    fun makeAudioCall(number: String, userAgent: UserAgent) {
        CherrySipManager.callDial(number, CallType.Audio, null, mutableListOf(), userAgent)
    }

    /**
     * Does nothing when no call is tracked.
     */
    fun answerAudioCall() {
        currentCall?.audioAnswer()
    }

    fun answerVideoCall(isMeetingCall: Boolean,
                        pv: TextureView,
                        textureViews: MutableList<TextureView>,
                        micOn: Boolean,
                        videoOn: Boolean,
    ) {
        val videoSourceArgs = hashMapOf("frameRate" to "30")
        // Meeting calls pass only the frame rate, so the mic and static-image options are not
        // sent.
        if (!isMeetingCall) {
            videoSourceArgs["micEnableOnStart"] = if (micOn) "on" else "off"
            if (!videoOn) {
                videoSourceArgs["staticImgVideo"] = "on"
            }
        }
        // Without a tracked call nothing is answered.
        currentCall?.let {
            val sendSize = SettingsUtil.getPreferResolution()
            logI("answerVideoCall resolution->${sendSize.width}x${sendSize.height}")
            CherrySipManager
                .videoAnswer(it, pv, textureViews, sendSize, staticBitmap, videoSourceArgs)
        }
    }

    /**
     * True only between CONNECTED and disconnect, while the duration timer runs. A ringing or
     * dialing call counts as not in call.
     */
    fun currentIsInCall(): Boolean = timerJob != null
    /**
     * Runs on managerScope and returns at once. See endCallTask.
     */
    fun endCall(reject: Boolean) {
        managerScope.launch { endCallTask(reject) }
    }

    fun setAudioMute(mute: Boolean) {
        currentCall?.setAudioMute(mute)
    }

    fun setVideoDisable(disable: Boolean) {
        // Disabling sends staticBitmap, or does nothing if no bitmap has been built.
        if (disable) {
            staticBitmap?.let { currentCall?.sendStaticImageVideo(it) }
        } else {
            try {
                // Before going back to the camera, the encoder size is set to the preferred
                // resolution when it differs. For example, a vidcfg of 1080x1920 is reset to
                // 720x1280 when 720x1280 is preferred.
                currentCall?.vidcfg?.let { cfg ->
                    val sendSize = SettingsUtil.getPreferResolution()
                    if (cfg.width != sendSize.width || cfg.height != sendSize.height) {
                        logI("setVideoDisable 还原 vidcfg ${cfg.width}x${cfg.height} -> ${sendSize.width}x${sendSize.height}")
                        cfg.width = sendSize.width
                        cfg.height = sendSize.height
                    }
                }
                currentCall?.staticImageVideoToCamera()
                // The bitmap is recycled after the switch back, so disabling video again needs a
                // new createCompositeBitmap call.
                staticBitmap?.recycle()
                staticBitmap = null
            } catch (e: Exception) {
                logD("setVideoDisable staticImageVideoToCamera error")
                staticBitmap = null
            }

        }
    }

    /**
     * Builds the still image sent while the camera is off: a dark 1080x1920 frame with the account
     * icon centred. An earlier bitmap is recycled first.
     */
    fun createCompositeBitmap(context: Context) {
        staticBitmap?.recycle()
        staticBitmap = null
        val width = 1080
        val height = 1920
        // ARGB_8888 takes 4 bytes per pixel, so 1080 × 1920 × 4 = 8,294,400 bytes.
        val composite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(composite)

        // 绘制背景颜色
        composite.eraseColor(context.getColor(R.color.black_2b2b2b))

        // 加载图片资源
        val img = BitmapFactory.decodeResource(context.resources, R.mipmap.icon_account)

        // 计算图片应该放置的位置（居中）
        val left = (composite.width - img.width) / 2.0f
        // For a 192x192 icon, left is (1080−192)/2 = 444 and top is (1920−192)/2 = 864.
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

    /**
     * Any earlier timer is cancelled, so only one counts at a time.
     */
    private fun startTimer() {
        timerJob?.cancel()
        timerJob = managerScope.launch { startTimerTask() }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
        // The shown duration goes back to zero at once.
        _callDuration.value = TimeData()
    }

    /**
     * Checks codes by substring, in this order, so the first match wins. For example, "486 Busy
     * Here" gives "peer_busy". Text with no listed code gives an empty string.
     */
    private fun translateCallStateMessage(msg: String): String {
        if (msg.contains("404")) return "call_failed"
        if (msg.contains("486")) return "peer_busy"
        if (msg.contains("480")) return "call_failed"
        if (msg.contains("503")) return "call_failed"
        if (msg.contains("104")) return "peer_bye"
        if (msg.contains("110")) return "call_failed"
        return ""
    }

    /**
     * Runs on managerScope. With needDelay it waits 500 ms before clearing the state.
     */
    fun setToIdle(needDelay: Boolean = false) {
        managerScope.launch { setToIdleTask(needDelay) }
    }

    /**
     * Does nothing when there is no call or the call has no camera manager.
     */
    fun turnAroundCamera() {
        currentCall?.cameraManager?.turnAroundCamera()
    }

    /**
     * Shows an incoming call from a push before any SIP call is tracked. It writes a history row
     * and sets fromNotification, so the later incoming SIP event updates that row through
     * markHistoryRemote instead of inserting a second one. While a call is tracked it only logs.
     */
    fun showIncomingCallFromNotification(remoteName: String, remoteNumber: String, channel: String) {
        if (currentCall == null) {
            val nowDate = System.currentTimeMillis()

            val state = CallState(
                remoteParty = remoteName,
                status = CallStatus.INCOMING,
                time = nowDate,
                fromNotification = true,
                remoteNumber = remoteNumber
            )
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

    /**
     * Runs on managerScope. currentHistoryId changes only when the insert finishes.
     */
    fun addCallHistory(remoteName: String, remoteNumber: String, nowTime: Long, isOutBound: Boolean) {
        managerScope.launch { addCallHistoryTask(remoteNumber, remoteName, isOutBound, nowTime) }
    }

    /**
     * Recycles the still image, then rejects or hangs up on the main thread. Only a reject
     * schedules the return to idle here; a hangup leaves that to the disconnect event.
     */
    private suspend fun endCallTask(reject: Boolean) {
        isReject = reject
        staticBitmap?.recycle()
        staticBitmap = null
        withContext(Dispatchers.Main) {
            if (reject) {
                currentCall?.reject()
                setToIdle(true)
            } else {
                currentCall?.hangup()
            }
            // Clearing this at once lets the later disconnect event pass its currentCall == null
            // check.
            currentCall = null
        }
    }

    /**
     * Called directly from onSipEvent, where the delay holds back the event collector.
     */
    private suspend fun setToIdleTask(needDelay: Boolean) {
        if(needDelay) {
            delay(500)
        }
        // A blank CallState also clears fromNotification, so the next incoming SIP call inserts
        // its own history row.
        _callState.value = CallState()
        isReject = false
    }

    private suspend fun registerByExtnTask(extn: String, callback: () -> Unit) {
        // Only platform accounts (fromUser) with this extension match. Without a match the
        // callback runs at once.
        val account = _sipList.value.firstOrNull {
            it.account == extn && it.fromUser
        }
        if (account == null) {
            callback()
        } else {
            // The outbound proxy here is domain:port, not the stored server.
            createAndRegisterAORWithoutPwd(
                account.registerName,
                account.domain,
                account.account,
                "${account.domain}:${account.port}",
                SipTransport.fromValue(account.transport),
                account.password
            )
            // A fixed one-second wait before the callback, so the caller reads the state after the
            // line has had time to register.
            delay(1000)
            callback()
        }
    }

    /**
     * The same no-register flow as registerByExtnTask, but for an account the caller already
     * holds.
     */
    private suspend fun registerBySipAccountTask(account: SipAccount, callback: () -> Unit) {
        createAndRegisterAORWithoutPwd(
            account.registerName,
            account.domain,
            account.account,
            "${account.domain}:${account.port}",
            SipTransport.fromValue(account.transport),
            account.password
        )
        delay(1000)
        callback()
    }

    /**
     * Third-party accounts always carry their password and always register, whatever the
     * no-register setting.
     */
    private suspend fun registerByThirdSipAccountTask(account: SipAccount, callback: () -> Unit) {
        createAndRegisterAOR(
            account.registerName,
            account.domain,
            account.account,
            account.password,
            "${account.domain}:${account.port}",
            SipTransport.fromValue(account.transport))
        delay(1000)
        callback()
    }

    /**
     * Unlike the platform paths, the outbound proxy is server:port. An unknown id returns without
     * calling back.
     */
    private suspend fun registerSipAndUaTask(id: Int, callback: () -> Unit) {
        val account = _sipList.value.firstOrNull {
            it.id == id
        } ?: return
        createAndRegisterAOR(
            account.registerName,
            account.domain,
            account.account,
            account.password,
            "${account.server}:${account.port}",
            SipTransport.fromValue(account.transport))
        // Toggle the account's fromUser flag and reload the list
        val toggled = account.copy(fromUser = !account.fromUser)
        // A failed update returns without reloading the list or calling back, even though
        // registration was already started.
        val res = dbRepository.modifySipAccount(toggled)
        if (res <= 0) {
            return
        }
        _sipList.value = dbRepository.getAllSipAccount().toMutableList()
        // Waits two seconds after the reload before calling back.
        delay(2000)
        callback()
    }

    private suspend fun startTimerTask() {
        // Runs until its Job is cancelled. For example, 3725 s gives 1 h 2 min 5 s.
        var sec = 0
        // delay also ends the loop by throwing when the job is cancelled. TimeData holds hours,
        // minutes and seconds.
        while (coroutineContext.isActive) {
            delay(1000)
            sec++
            _callDuration.value = TimeData(sec/3600, (sec%3600)/60, sec%60)
        }
    }

    /**
     * Removes the database row first, then unregisters and drops the matching agent, then destroys
     * any agent built for the bare address. The callback runs even when the id is unknown.
     */
    private suspend fun deleteSipAndUaTask(id: Int, callback: () -> Unit) {
        val account = SipManager._sipList.value.firstOrNull { it ->
            it.id == id
        }
        if (account == null) {
            callback()
            return
        }
        // 从数据库和agent列表删除
        SipManager.dbRepository.deleteSipAccount(account)
        val domain = account.domain.replace("https://","").replace("http://","")
        // The agent is matched by AOR text containing the scheme-less domain and "sip:<extension>@".
        val agent = SipManager.sipUAList.firstOrNull { it.account.aor.contains(domain) && it.account.aor.contains("sip:${account.account}@") }
        if (agent != null) {
            agent.unregisterUa()
            SipManager.sipUAList.remove(agent)    // 把这个sip aor  从agent列表删除
        }
        // destroyUa keeps the agent if it is in a call.
        UserAgent.ofAor("sip:${account.account}@$domain")?.let { destroyUa(it) } // also one unregistered or failed
        // 最后执行一次全集合刷新
        SipManager._sipList.value = SipManager.dbRepository.getAllSipAccount().toMutableList()
        callback()
    }

    /**
     * Every platform (fromUser) account loses its row, and its agent is unregistered and dropped
     * from the list. These agents are not destroyed.
     */
    private suspend fun deletePlatformSipAndUaTask(callback: () -> Unit) {
        val list = SipManager._sipList.value.filter { it.fromUser }
        list.forEach { sip ->
            // 从数据库和agent列表删除
            SipManager.dbRepository.deleteSipAccount(sip)
            val domain = sip.domain.replace("https://","").replace("http://","")
            val agent = SipManager.sipUAList.firstOrNull { it.account.aor.contains(domain) && it.account.aor.contains("sip:${sip.account}@") }
            if (agent != null) {
                agent.unregisterUa()
                SipManager.sipUAList.remove(agent)
            }
        }
        // 最后执行一次全集合刷新
        SipManager._sipList.value = SipManager.dbRepository.getAllSipAccount().toMutableList()
        // currentUa is cleared whichever agent it held, and the counter bump refreshes the UI.
        SipManager.currentUa = null
        SipManager.refreshInfo.value++
        callback()
    }

    /**
     * Unregisters the matching agent and clears currentUa if it was that agent. The row is kept
     * with fromUser set to false.
     */
    private suspend fun cancelSipAndUaTask(id: Int,callback: () -> Unit) {
        val account = SipManager._sipList.value.firstOrNull { it ->
            it.id == id
        }
        if (account != null) {
            val agentDomain = account.domain.replace("https://","").replace("http://","")
            val agent = SipManager.sipUAList.firstOrNull { it ->
                it.account.aor.contains(agentDomain) && it.account.aor.contains("sip:${account.account}@")
            }
            if (agent != null) {
                if (SipManager.currentUa?.account?.aor == agent.account.aor) {
                    SipManager.currentUa = null
                }
                agent.unregisterUa()
                SipManager.sipUAList.remove(agent)    // 把这个sip aor  从agent列表删除
            }
            val re = SipManager.dbRepository.modifySipAccount(account.copy(
                fromUser = false
            ))
            // The callback runs only after a successful update. An unknown id or a failed update
            // never calls back.
            if (re > 0) {
                // 数据库更新成功才更新列表
                SipManager._sipList.value = SipManager.dbRepository.getAllSipAccount().toMutableList()
                callback()
            }
        }
    }

    /**
     * 添加SIP账号,已存在相同账号时更新该账号并设为活动的SIP账号
     * @param server String SIP服务地址
     * @param port String SIP服务端口
     * @param domain String SIP服务域
     * @param name String 主叫名字
     * @param extn String SIP账号
     * @param pwd String SIP密码
     */
    private suspend fun addOneSipAccountTask(domain: String, name: String, extn: String, pwd: String, server: String, port: String, callback: (Boolean) -> Unit) {
        // Matches on server, port, domain and extension. When nothing matches, the elvis branch
        // inserts a row with the scheme stripped from domain, reloads the list, calls back, and
        // returns, so the update below runs only for a found account.
        val findAccount = SipManager._sipList.value.find {
            it.server == server && it.port == port && it.domain == domain && it.account == extn
        } ?: return if(dbRepository.insertSipAccount(SipAccount(server = server,
                port = port,
                domain = domain.replace("https://", "").replace("http://", ""),
                registerName = name,
                account = extn,
                password = pwd,
                fromUser = true)) > 0) {
            SipManager._sipList.value = dbRepository.getAllSipAccount().toMutableList()
            callback(true)
        } else callback(false)

        // An empty pwd keeps the stored password. The callback reports whether a row was changed.
        val modify = findAccount.copy(
            registerName = name,
            password = if(pwd.isEmpty()) findAccount.password else pwd,
            fromUser = true
        )
        //开始更新
        if(dbRepository.modifySipAccount(modify) > 0) callback(true) else callback(false)
    }

    private suspend fun addOneSipAccountAndRegisterTask(
        domain: String,
        transport: SipTransport,
        name: String,
        extn: String,
        pwd: String,
        server: String,
        port: String,
        callback: (Boolean) -> Unit
    ) {
        // The same four-field match as addOneSipAccountTask.
        val account = SipManager._sipList.value.firstOrNull {
            it.server == server && it.port == port && it.domain == domain && it.account == extn
        }
        // 先判断本地是否存在
        if (account != null) {
            // 先修改名称、密码和传输方式，再重新注册
            val re = SipManager.dbRepository.modifySipAccount(
                account.copy(
                    registerName = name,
                    password = pwd,
                    transport = transport.value
                )
            )

            // After a successful update the old agent is unregistered and the line is rebuilt with
            // the new password and transport.
            if (re > 0) {
                val simpleDomain = domain.replace("https://","").replace("http://","")
                val index = SipManager.sipUAList.indexOfFirst {
                    it.account.aor.contains(simpleDomain) && it.account.aor.contains("sip:$extn@")
                }
                // The old agent is unregistered first; createAndRegisterAOR replaces it when the password changed.
                if (index != -1) {
                    SipManager.sipUAList[index].unregisterUa()
                }
                // 再重新注册
                SipManager.createAndRegisterAOR(name, domain, extn, pwd, "${server}:$port",transport)
                // As in the other register calls, the callback waits one second so that it reads
                // the state after the registrar's answer.
                delay(1000)
                callback(true)
            } else {
                callback(false)
            }
        } else {
            // 直接添加，并注册
            val id = SipManager.dbRepository.insertSipAccount(SipAccount(
                registerName = name,
                domain = domain.replace("https://","").replace("http://",""),
                server = server,
                account = extn,
                password = pwd,
                port = port,
                transport = transport.value
            ))

            // A new row reloads the list and starts registration, then calls back without the
            // one-second wait used on the update path.
            if (id > 0) {
                SipManager._sipList.value = SipManager.dbRepository.getAllSipAccount().toMutableList()
                SipManager.createAndRegisterAOR(name, domain, extn, pwd, "${server}:$port",transport)
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    /**
     * 呼叫记录
     * @param remoteNumber String 目标号码
     * @param remoteName String 目标呼叫显示
     * @param isOutBound Boolean 是否是呼出
     * @param nowTime Long 当前时间
     */
    private suspend fun addCallHistoryTask(remoteNumber: String, remoteName: String, isOutBound: Boolean, nowTime: Long) {
        // Local extension and domain come from currentUa when set, otherwise from stored platform
        // settings.
        val localNumber = SipManager.localExtnKey()
        var remoteParty = remoteName

        //通过号码查询数据库是否存在联系人
        val contact = dbRepository.searchContactBySipAddress(remoteNumber)
        if (null != contact) {
            val tmpName = contact.name
            //存在,并且联系人姓名非空,取联系人姓名
            if (!tmpName.isNullOrBlank()) {
                remoteParty = tmpName
            }
        }
        // endTime starts equal to startTime, so the record shows zero duration until a mark
        // function runs. isVideoCall is false when there is no current call.
        val his = CallHistory(
            localAccountExtn = localNumber ?: "",
            localDomain = SipManager.localDomainKey() ?: "",
            remoteName = remoteParty,
            remoteNumber = remoteNumber,
            isVideoCall = SipManager.currentCall?.isVideoCall() ?: false,
            isOutBound = isOutBound,
            callState = 0,
            startTime = nowTime,
            answerTime = null,
            endTime = nowTime
        )
        // Later mark calls update this row by the id kept here.
        SipManager.currentHistoryId = dbRepository.insertCallHistory(his).toInt()
    }

    /**
     * 标记当前通话记录为已接听
     */
    private suspend fun markCurrentHistoryAnswered() {
        // Sets callState 1 and the answer time. Nothing changes when no row has that id.
        dbRepository.getCallHistoryById(SipManager.currentHistoryId)?.let {
            val his = it.copy(
                callState = 1,
                answerTime = System.currentTimeMillis()
            )
            dbRepository.updateCallHistory(his)
        }
    }

    /**
     * 将通话记录状态置为2,并记录结束时间
     */
    private suspend fun markHistoryCompleted(histId: Int) {
        // Sets callState 2 and the end time. It is used only when the call was connected.
        dbRepository.getCallHistoryById(histId)?.let {
            val his = it.copy(
                callState = 2,
                endTime = System.currentTimeMillis()
            )
            dbRepository.updateCallHistory(his)
        }
    }

    /**
     * Only name and number change. The name is the SIP peer name or number, with no contact
     * lookup.
     */
    private suspend fun markHistoryRemote(histId: Int, remoteParty: String, remoteNumber: String) {
        dbRepository.getCallHistoryById(histId)?.let {
            val his = it.copy(
                remoteName = remoteParty,
                remoteNumber = remoteNumber
            )
            dbRepository.updateCallHistory(his)
        }
    }

    /**
     * 记录单个通话记录的结束时间
     */
    private suspend fun markHistoryReset(histId: Int) {
        // Used for calls that never connected.
        dbRepository.getCallHistoryById(histId)?.let {
            // Unlike markHistoryCompleted, callState is left as is; only endTime moves.
            val his = it.copy(
                endTime = System.currentTimeMillis()
            )
            dbRepository.updateCallHistory(his)
        }
    }
}
