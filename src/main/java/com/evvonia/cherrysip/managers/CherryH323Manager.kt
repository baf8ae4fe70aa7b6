/*
 * Bridges Kotlin and a native H.323 stack through external functions. Requests such as register,
 * dial, answer, hangup and gatekeeper settings are thin logged wrappers over native calls, and the
 * native side calls back into onH323ModuleEvent with a comma-separated key=value string. That
 * string is parsed into a map and turned into H323Event objects. Registration results and call
 * events both go to the replaceable emitEvent handler. Call state is shared through H323Call's
 * token-keyed registry: callDial and answer add entries holding views and parameters, the
 * sip_call_created callback attaches a SIP call to an entry, and call_cleared removes it and
 * destroys the native call.
 */
package com.evvonia.cherrysip.managers

import android.util.Patterns
import android.view.TextureView
import com.evvonia.cherrysip.H323Api
import com.evvonia.cherrysip.baresip.Call
import com.evvonia.cherrysip.baresip.CallStatus
import com.evvonia.cherrysip.baresip.Event
import com.evvonia.cherrysip.baresip.H323AliasType
import com.evvonia.cherrysip.baresip.H323CallEvent
import com.evvonia.cherrysip.baresip.H323Event
import com.evvonia.cherrysip.baresip.H323EventType
import com.evvonia.cherrysip.baresip.H323GkRegEvent
import com.evvonia.cherrysip.baresip.H323RegEvent
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.h323.H323Call
import com.evvonia.cherrysip.h323.H323Config
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logE
import com.evvonia.cherrysip.util.logI
import java.util.GregorianCalendar

object CherryH323Manager {
    /**
     * Receives every H323Event built here; the default lambda does nothing, so events are dropped
     * until a caller assigns a handler.
     */
    var emitEvent: (Event) -> Unit = {

    }

    external fun h323_init(confJson: String): Int

    /**
     * 注册到H323网守。
     *  （接口被调用后，注册结果将以事件回调的方式异步返回(H323EventType.H323_REG_MSG)）
     *
     * @param e164 H323注册的E164
     * @param h323Id H323注册的id
     */
    external fun h323_register(e164: String, h323Id: String)

    /**
     * 取消注册
     */
    external fun h323_unregister()

    /**
     * 获取是否使用GatekeeperUsable
     *
     * @return 当前的GatekeeperUsable
     */
    external fun h323_get_gk_usable(): Boolean

    /**
     * 设置是否使用GatekeeperUsable
     *
     * @param enable enable
     */
    external fun h323_set_gk_usable(enable: Boolean)

    /**
     * 修改H323 网守的 ip 和 port
     *
     * @param ip gatekeeper ip
     * @param port gatekeeper port
     */
    external fun h323_change_gatekeeper(ip: String, port: Int)

    /**
     * 设置 H323 网守的请求各类型消息的timeout
     *
     * @param grqTimeout GatekeeperRequest sent to Gatekeeper
     * @param rrqTimeout RegisterRequest sent to Gatekeeper
     * @param regTimeout 注册的 timeout
     */
    external fun h323_set_gk_timeouts(grqTimeout: Int, rrqTimeout: Int, regTimeout: Int)

    fun register(e164: String, h323Id: String) {
        logD("begin h323 register $e164 $h323Id")
        h323_register(e164, h323Id)
    }

    fun unregister() {
        h323_unregister()
    }

    fun setGkUsable(enable: Boolean) {
        logD("h323 set gk useable $enable")
        h323_set_gk_usable(enable)
    }

    fun getGkUsable(): Boolean {
        return h323_get_gk_usable()
    }

    fun changeGatekeeper(ip: String, port: Int) {
        logD("change gatekeeper to $ip:$port")
        h323_change_gatekeeper(ip, port)
    }

    fun setGkTimeouts(grqTimeout: Int, rrqTimeout: Int, regTimeout: Int) {
        logD("set gk timeouts: grq=$grqTimeout, rrq=$rrqTimeout, reg=$regTimeout")
        h323_set_gk_timeouts(grqTimeout, rrqTimeout, regTimeout)
    }

    /**
     * H323接口回调事件的方法
     */
    fun emitH323Event(evt: H323EventType, event: String, evtData: Any? = null) {
        // Lets other code send an event through the same emitEvent handler that the native
        // callbacks use; evtData defaults to null.
        emitEvent(H323Event(evt, event, evtData))
    }

    /**
     * 向H323底层传递ua指针，
     * 后续将用ua来创建call
     *
     * @param ua
     */
    fun onH323UaCreated(ua: UserAgent) {
        logD("h323 ua created it's video codecs = ${ua.account.videoCodec}")
        // Only the native handle uap is passed to native code; the sip_call_created branch later
        // turns such a handle back into a UserAgent with UserAgent.ofUap.
        h323_ua_created(ua.uap)
    }

    /**
     * 提供ua指针，用于在C++侧能拿到已创建的ua，
     * 后续将用ua来创建call
     *
     * @param uap
     */
    external fun h323_ua_created(uap: Long)

    /**
     * h323事件回调的入口，按 event 分发给 call_event 与 reg_event 的处理
     *
     * @param event
     * @param param 以 "," 分隔的 key=value 参数
     * @param uap
     * @param callp
     */
    fun onH323ModuleEvent(
        event: String,
        param: String,
        uap: Long = 0L,
        callp: Long = 0L
    ) {
        // Event names other than these two are ignored without logging; uap and callp default to 0
        // when the caller omits them, and only call events use them.
        if (event == "call_event") {
            onCallEvent(param, callp,uap)
        } else if (event == "reg_event") {
            onRegEvent(param)
        }
    }

    fun setH323UserId(userId: String) {
        h323_set_user_id(userId)
    }

    /**
     * 设置 h323 用户的id
     *
     * @param userId userId
     */
    external fun h323_set_user_id(userId: String)

    /**
     * 处理H323的注册相关的事件
     */
    private fun onRegEvent(params: String) {
        // Splits on commas and then each piece on '=', dropping empty pieces so a trailing comma
        // is harmless; "evt=reg_reject,reason=3," gives {evt=reg_reject, reason=3}. A repeated key
        // keeps its last value, "a=b=c" keeps only "b", and a piece without '=' throws
        // IndexOutOfBoundsException.
        val regData = params.split(",")
            .filter { it.isNotEmpty() }
            .map { e ->
                val keyValue = e.split("=")
                Pair(keyValue[0], keyValue[1])
            }.toMap()
        when (regData["evt"]) {
            "reg_reject" -> {
                // The reason must be numeric or toInt throws NumberFormatException; it is parsed
                // and then written back into the text, so reason=3 yields "RejectReason:3".
                val rejectReason = regData.getOrDefault("reason", "0").toInt()
                val regEvent = H323RegEvent(
                    H323GkRegEvent.H323_REG_FAILED,
                    H323AliasType.UNKNOWN,
                    "RejectReason:$rejectReason"
                )
                emitEvent(
                    H323Event(
                        H323EventType.H323_REG_MSG,
                        "Registration Rejected",
                        regEvent
                    )
                )
            }
            "reg_failed" -> {
                // Unlike reg_reject, the reason is used as raw text here, defaulting to "unknown".
                val reason = regData.getOrDefault("reason", "unknown")
                val regEvent = H323RegEvent(
                    H323GkRegEvent.H323_REG_FAILED, H323AliasType.UNKNOWN, "Failed:$reason"
                )
                emitEvent(
                    H323Event(
                        H323EventType.H323_REG_MSG, "Registration Failed", regEvent
                    )
                )
            }
            "gk_error" -> {
                val reason = regData.getOrDefault("reason", "unknown")
                val regEvent = H323RegEvent(
                    H323GkRegEvent.H323_GK_ERROR, H323AliasType.UNKNOWN, "Gatekeeper Error:$reason"
                )
                emitEvent(
                    H323Event(
                        H323EventType.H323_REG_MSG, "Gatekeeper Error", regEvent
                    )
                )
            }
            "reg" -> {
                // Worked case: "evt=reg,type=1,value=1001,reg=true" gives H323_REG_SUCCESS with
                // alias H323AliasType.fromInt(1) and value "1001"; any reg value other than the
                // exact string "true", including a missing one, counts as failure.
                val aliasType = regData.getOrDefault("type", "0").toInt()
                val value = regData.getOrDefault("value", "none")
                val isSuccess = regData.getOrDefault("reg", "false") == "true"
                val regResult = if (isSuccess) H323GkRegEvent.H323_REG_SUCCESS
                else H323GkRegEvent.H323_REG_FAILED
                val regEvent = H323RegEvent(
                    regResult, H323AliasType.fromInt(aliasType), value
                )
                // The message text is empty for reg and unreg, so the outcome is carried only by
                // the H323RegEvent.
                emitEvent(
                    H323Event(
                        H323EventType.H323_REG_MSG, "", regEvent
                    )
                )
            }

            "unreg" -> {
                // Parsed the same way as reg, but mapped to the unregister success and failure
                // results.
                val aliasType = regData.getOrDefault("type", "0").toInt()
                val value = regData.getOrDefault("value", "none")
                val isSuccess = regData.getOrDefault("reg", "false") == "true"
                val regResult = if (isSuccess) H323GkRegEvent.H323_UNREG_SUCCESS
                else H323GkRegEvent.H323_UNREG_FAILED
                val regEvent = H323RegEvent(
                    regResult, H323AliasType.fromInt(aliasType), value
                )
                emitEvent(
                    H323Event(
                        H323EventType.H323_REG_MSG, "", regEvent
                    )
                )
            }

            else -> {
                // An unknown or missing evt value is logged and emits nothing.
                logE("unknown h323 event ${regData["evt"]}")
            }
        }
    }


    /**
     * 处理h323 call 的各种情况
     *
     * @param params
     * @param callp
     * @param uap
     */
    private fun onCallEvent(params: String, callp: Long, uap: Long) {
        // Parsed the same way as registration params, so the same duplicate-key and missing-'='
        // behaviour applies.
        val callEventParams = params.split(",")
            .filter { it.isNotEmpty() }
            .map { e ->
                val keyValue = e.split("=")
                Pair(keyValue[0], keyValue[1])
            }.toMap()
        when (val evt = callEventParams["evt"]) {
            "incoming_call" -> {
                // Display name and IP default to empty strings, but call_token is required: the !!
                // below throws NullPointerException when it is missing.
                val displayName = callEventParams.getOrDefault("remote_display_name", "")
                val remoteIp = callEventParams.getOrDefault("remote_ip", "")
                val callToken = callEventParams["call_token"]
                val callType = callEventParams.getOrDefault("call_type", "audio")
                val callEvent = H323CallEvent(
                    callToken!!, "incoming",
                    displayName, remoteIp
                )
                // For incoming calls, the event's message slot carries the call type instead of
                // descriptive text; that type is "audio" unless call_type says otherwise.
                emitEvent(
                    H323Event(
                        H323EventType.H323_CALL_INCOMING, callType, callEvent
                    )
                )
            }

            "outgoing_call" -> {
                val displayName = callEventParams.getOrDefault("remote_display_name", "")
                val remoteIp = callEventParams.getOrDefault("remote_ip", "")
                val callToken = callEventParams["call_token"]
                val callType = "outgoing"
                val callEvent = H323CallEvent(
                    callToken!!, callType, displayName, remoteIp
                )
                // The message is built from the display name, so an empty name gives just "Calling
                // ".
                emitEvent(
                    H323Event(
                        H323EventType.H323_CALL_OUTGOING, "Calling $displayName", callEvent
                    )
                )
            }

            "call_alerting" -> {
                val displayName = callEventParams.getOrDefault("remote_display_name", "")
                val remoteIp = callEventParams.getOrDefault("remote_ip", "")
                val callToken = callEventParams["call_token"]
                val callEvent = H323CallEvent(
                    callToken!!, "alerting",
                    displayName, remoteIp
                )
                emitEvent(
                    H323Event(
                        H323EventType.H323_CALL_RINGING, "Ringing", callEvent
                    )
                )
                // The ringing event is already emitted before this check, so a missing SIP call
                // pointer only stops the work after it, not the notification.
                if (callp == 0L) {
                    logE("no sip callp provided")
                    return
                }
                val call = Call.ofCallp(callp)
            }

            "call_established" -> {
                val displayName = callEventParams.getOrDefault("remote_display_name", "")
                val remoteIp = callEventParams.getOrDefault("remote_ip", "")
                val callToken = callEventParams["call_token"]
                // When the SIP call exists, it gets the current time as its start time, then its
                // resources are started and a key frame requested, in that order. The connected
                // event is emitted whether or not the call was found.
                val sipCall = Call.ofCallp(callp)
                if (sipCall == null) {
                    logE("no sip callp provided" + 1111)
                }
                sipCall?.apply {
                    startTime = GregorianCalendar()
                    startResourceWork()
                    requestKeyFrame()
                }
                val callEvent = H323CallEvent(
                    callToken!!, "established",
                    displayName, remoteIp
                )
                emitEvent(
                    H323Event(
                        H323EventType.H323_CALL_CONNECTED, "Call established", callEvent
                    )
                )
            }

            "call_cleared" -> {
                val callToken = callEventParams["call_token"]
                // A non-numeric reason throws NumberFormatException; a missing one is passed to
                // fromInt as 0.
                val clearReason = callEventParams.getOrDefault("reason", "0").toInt()
                val clearedReason = H323Api.OOCallClearReason.fromInt(clearReason)

                // With its SIP call, cleanup runs inside the destroyResource callback: the SIP call
                // and then the H323Call are removed before the native call is destroyed. A call
                // cleared before its SIP call was made is removed and destroyed at once.
                val h323Call = H323Call.getCall(callToken!!)
                h323Call?.sipCall?.let { sipCall ->
                    sipCall.destroyResource {
                        sipCall.remove()
                        h323Call.remove()
                        h323_call_destroy(h323Call.callToken)
                        logI("call ${h323Call.callToken} removed")
                    }
                } ?: h323Call?.let { it.remove(); h323_call_destroy(it.callToken) }
                // Logging and the disconnected event happen even when no H323Call matches the
                // token, and they carry the mapped clear reason.
                logI("call_cleared: reason = $clearedReason callToken = $callToken")
                val callEvent = H323CallEvent(
                    callToken, "disconnected", "", ""  , clearedReason
                )
                emitEvent(
                    H323Event(
                        H323EventType.H323_CALL_DISCONNECTED, "Call ended", callEvent
                    )
                )
            }

            "new_call_created" -> {
            }

            "sip_call_created" -> {
                // The user agent is resolved first. If uap names no known UserAgent, the branch
                // returns before reading the token, so no H323Call is created and no event is
                // emitted.
                val callToken = callEventParams["call_token"]
                val uaObject = UserAgent.ofUap(uap)
                if(uaObject == null){
                    logE("no user agent [$uap] for h323 call")
                    return
                }
                callToken?.let {
                    // A token with no registered H323Call gets a new "in" entry here. A token
                    // already registered by callDial or answer has stored views and parameters,
                    // which applySettingToSipCall pushes onto the new SIP call.
                    val h323Call = H323Call.getCall(callToken)
                    if(h323Call == null){
                        //for remote initiated call
                        val h323Call = H323Call(callToken, "in")
                        h323Call.add()
                        // Only the registered branch applies settings; a fresh entry has no views
                        // yet, and answer applies its settings when it runs.
                        h323Call.createSipCall(uaObject, callp, "out", CallStatus.OUTGOING)
                    }else{
                        //for api initiated call
                        h323Call.createSipCall(uaObject, callp, "out", CallStatus.OUTGOING)
                        h323Call.applySettingToSipCall()
                    }
                    val callEvent = H323CallEvent(
                        callToken, "created", "", ""
                    )
                    emitEvent(
                        H323Event(
                            H323EventType.H323_CALL_CREATED, "created", callEvent
                        )
                    )
                } ?: run {
                    logE("no sip callp provided")
                }
            }

            else -> {
                // Unmatched event names, including a missing evt, are only logged;
                // new_call_created is matched above and does nothing.
                logI("unhandled event $evt")
            }
        }
    }

    /**
     * Called only from the call_cleared branch, after the matching H323Call has been removed from
     * the registry.
     */
    external fun h323_call_destroy(callToken: String)

    fun startH323(conf: H323Config) {
        // The whole config is serialized to one JSON string for the native initializer.
        h323_init(conf.toJsonString())
    }

    /**
     * 挂断 | 取消当前的call
     *
     * @param callToken 与底层call完成绑定后获取的标识，或者收到 incoming 之后获取的标识
     */
    fun hangup(callToken: String, reason: H323Api.OOCallClearReason) {
        // A blank token returns without reaching native code; the reason enum is passed down as
        // its numeric value.
        if (callToken.isBlank()) {
            logE("no call token for h323 hangup")
            return
        }
        h323_call_hangup(callToken, reason.value)
    }

    external fun h323_call_hangup(callToken: String, reason: Int)

    fun isValidIpPort(input: String): Boolean {
        if (input.isBlank()) return false

        var ip = input
        var port: String? = null

        // 分离 IP 和 端口
        val isIPv6WithPort: Boolean = input.startsWith("[")
        val lastColon = input.lastIndexOf(':')

        if (lastColon != -1) {
            ip = input.substring(0, lastColon)
            port = input.substring(lastColon + 1)
        }

        // 验证 IP
        val isValidIp = Patterns.IP_ADDRESS.matcher(ip).matches()
        if (!isValidIp) return false
        if (port == null) return true


        // 验证端口（0~65535）
        if (port.isEmpty()) return false
        for (i in port.indices) {
            if (!Character.isDigit(port[i])) {
                return false
            }
        }
        // Digit-only ports can still be out of range: "70000" parses but fails the 0..65535 test.
        // A digit string too long for Int throws NumberFormatException, which also yields false.
        return try {
            val portNum = port.toInt()
            portNum in 0..<65536
        } catch (e: NumberFormatException) {
            false
        }
    }

    external fun h323_call_dial(callUri: String, callType: String, ua: Long): String

    /**
     * 拨打电话
     *
     */
    @JvmStatic
    fun callDial(
        callUri: String,
        tex: TextureView?,
        pv: TextureView?,
        ua: UserAgent,
        callParams: Map<String, String> = emptyMap()
    ): String {
        val callType = if (tex != null) "video" else "audio"
        val callTag = "$callType,${if (isValidIpPort(callUri)) "ip" else "number"}"
        // The returned token keys the H323Call registered below. Registering it lets the
        // sip_call_created branch find this entry and apply the stored views and params, instead
        // of creating a new incoming entry.
        val callToken = h323_call_dial(callUri, callTag, ua.uap)
        val h323Call = H323Call(callToken, "out")
        h323Call.callParams = callParams
        //set pip view and remote texture view for this call
        h323Call.tex = tex
        // Only tex decides between video and audio at dial time; pv is just stored as the preview
        // view.
        h323Call.previewTex = pv
        h323Call.add()
        logD("H323 Call Dial to $callUri video=${tex != null} callToken=$callToken")
        return callToken
    }

    /**
     * 接听来电
     *
     * @param callToken callToken
     */
    fun answer(
        callToken: String,
        tex: TextureView?,
        pv: TextureView?,
        callParams: Map<String, String> = emptyMap()
    ) {
        if (callToken.isBlank()) {
            logE("no call token for h323 answer")
            return
        }
        // Reuses an entry made by sip_call_created when one exists. Otherwise a new "in" entry is
        // registered so later events for this token find it.
        var h323Call = H323Call.getCall(callToken)
        if (h323Call == null) {
            h323Call = H323Call(callToken, "in")
            h323Call.add()
            logI("create a new H323Call to manager data")
        }
        h323Call.callParams = callParams
        //set pip view and remote texture view for this call
        h323Call.tex = tex
        h323Call.previewTex = pv
        // Views and params are stored first and applied to the SIP call before the native answer
        // is sent.
        h323Call.applySettingToSipCall()
        logD("h323 Call answer")
        h323_call_answer(callToken)
    }

    external fun h323_call_answer(callToken: String)
}
