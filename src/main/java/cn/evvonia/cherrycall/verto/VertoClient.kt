/*
 * Keeps one Verto JSON-RPC session over an OkHttp WebSocket and turns its ai.asr events into
 * TranslationMessage callbacks. connect opens the socket. Incoming text flows from
 * webSocketListener to receiveMessage to handleIncomingJSON, which sorts each frame into error,
 * result, ASR event, control or generic message and forwards it to listener. loginVerto,
 * subscribeTranslation and unsubscribeTranslation build requests through sendJSON, which numbers
 * them from rpcId and tags them with _sessionId. The expected order is: connect, then log in after
 * onVertoConnected, then subscribe once verto.clientReady has set clientReady.
 */
package cn.evvonia.cherrycall.verto

import cn.evvonia.cherrycall.utils.CallTranslationUtil
import cn.evvonia.cherrycall.utils.logE
import cn.evvonia.cherrycall.utils.logI
import cn.evvonia.cherrycall.utils.getStringInSp
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class VertoClient {

    companion object {
        private const val TAG = "VertoClient"
        private const val NORMAL_CLOSURE = 1000
        private const val ASR_CHANNEL_PREFIX = "ai.asr."
    }

    /**
     * Every callback has an empty default, so implementers override only what they need; all are
     * invoked from OkHttp's WebSocket threads.
     */
    interface Listener {
        fun onVertoConnected() {}
        fun onVertoDisconnected(error: String?) {}
        fun onVertoError(error: JSONObject) {}
        fun onVertoMessage(method: String?, params: JSONObject?, raw: String) {}
        fun onReceiveTranslateMessage(message: TranslationMessage) {}
    }

    var listener: Listener? = null

    private var okHttpClient: OkHttpClient? = null
    private var webSocket: WebSocket? = null

    /**
     * Volatile because handleIncomingJSON sets it on the socket thread while subscribeTranslation
     * reads it on the caller's thread; only disconnect sets it back to false.
     */
    @Volatile
    private var clientReady = false
    
    /**
     * Request ids count up from 1 for the life of this object; connect does not reset them.
     */
    private val rpcId = AtomicInteger(0)
    /**
     * A new value is made on every connect and sent as sessid by login, subscribe and unsubscribe,
     * so all of them belong to the current connection.
     */
    private var _sessionId = UUID.randomUUID().toString()

    // 订阅的翻译通道（格式：ai.asr.{callId}）
    private var subscribedEventChannel: String? = null
    /** 当前通话对应的 callId，与 ai.asr 通道 ai.asr.{callId} 一致 */
    var currentCallId: String? = null

    fun connect(wssUrl: String) {
        _sessionId = UUID.randomUUID().toString() // 每次连接重置 sessionId
        
        val request = Request.Builder()
            .url(wssUrl)
            .build()

        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        logI("正在连接 Verto WebSocket: $wssUrl", TAG)
        // Returns at once; the handshake result arrives later through onOpen or onFailure.
        webSocket = okHttpClient!!.newWebSocket(request, webSocketListener)
    }

    fun disconnect() {
        // Runs first because sendJSON still needs webSocket to be set in order to send
        // verto.unsubscribe.
        unsubscribeTranslation()
        webSocket?.close(NORMAL_CLOSURE, "client disconnect")
        webSocket = null
        // Each connect builds a new OkHttpClient, so its dispatcher threads are shut down here.
        okHttpClient?.dispatcher?.executorService?.shutdown()
        okHttpClient = null
        clientReady = false
        subscribedEventChannel = null
        currentCallId = null
        logI("Verto WebSocket 已断开", TAG)
    }

    fun loginVerto(domain: String, extn: String, password: String) {
        val loginParams = JSONObject()
        loginParams.put("login", "$extn@$domain")
        loginParams.put("passwd", "x") // 密码固定为 "x"
        loginParams.put("sessid", _sessionId)
        
        // With a non-empty stored value the login carries it as loginParams.xui_sessid; otherwise
        // it sends an empty userVariables object.
        val xuiSessid = "PLATFORM_USER_VERTO_TOKEN".getStringInSp()
        if (xuiSessid.isNotEmpty()) {
            val loginParamTokens = JSONObject()
            loginParamTokens.put("xui_sessid", xuiSessid)
            loginParams.put("loginParams", loginParamTokens)
        } else {
            loginParams.put("userVariables", JSONObject())
        }

        // The reply is handled in handleIncomingJSON, which only logs a "logged in" result and
        // does not notify listener.
        sendJSON("login", loginParams)
    }

    /**
     * 订阅翻译事件通道。
     * 仅在 verto.clientReady 之后调用；通道名格式为 ai.asr.{callId}。
     * @param callId 通话 ID（currentCallId），用于拼接为 ai.asr.{callId}
     */
    fun subscribeTranslation(callId: String) {
        if (!clientReady) {
            logI("订阅翻译跳过：尚未收到 verto.clientReady", TAG)
            return
        }
        if (callId.isEmpty()) {
            logI("订阅翻译跳过：callId 为空", TAG)
            return
        }
        val channel = ASR_CHANNEL_PREFIX + callId
        if (subscribedEventChannel == channel) {
            logI("订阅翻译跳过：已订阅同一通道 $channel", TAG)
            return
        }
        // Only one channel is held at a time, so a different earlier channel is unsubscribed
        // before the new subscribe goes out.
        subscribedEventChannel?.let { existing ->
            logI("订阅翻译：已有其他通道 $existing，先退订", TAG)
            unsubscribeTranslation()
        }
        val params = JSONObject()
        params.put("eventChannel", channel)
        params.put("sessid", _sessionId)
        sendJSON("verto.subscribe", params)
        // Recorded even if sendJSON failed, so a later call with the same callId is skipped.
        subscribedEventChannel = channel
        currentCallId = callId
        logI("已订阅翻译通道: $channel", TAG)
    }

    fun unsubscribeTranslation() {
        // Nothing is sent when no channel is subscribed; currentCallId is left unchanged.
        val channel = subscribedEventChannel ?: return
        val params = JSONObject()
        params.put("eventChannel", channel)
        params.put("sessid", _sessionId)
        sendJSON("verto.unsubscribe", params)
        subscribedEventChannel = null
        logI("已取消订阅翻译通道: $channel", TAG)
    }

    private fun receiveMessage(text: String) {
        handleIncomingJSON(text)
    }

    private fun handleIncomingJSON(jsonString: String) {
        logI("收到 Verto 信令: $jsonString", TAG)
        var messageDict: JSONObject
        try {
            messageDict = JSONObject(jsonString)
        } catch (e: Exception) {
            logE("无法解析 Verto JSON: ${e.message}", TAG)
            return
        }

        // The checks run in a fixed order: error, result, ASR event, clientReady, ping, then
        // generic. Each branch returns, so a frame triggers at most one callback.
        val error = messageDict.optJSONObject("error")
        if (error != null) {
            logE("Verto 错误响应: $error", TAG)
            listener?.onVertoError(error)
            return
        }

        val result = messageDict.optJSONObject("result")
        if (result != null) {
            val loginMessage = result.optString("message")
            // Compared case-insensitively, so "Logged In" also counts as the login reply.
            if (loginMessage.lowercase(Locale.ROOT) == "logged in") {
                logI("Verto 登录成功！SessionId: ${result.optString("sessid")}", TAG)
                return
            }
            // 非登录类 result 交给监听方处理
            listener?.onVertoMessage(null, result, jsonString)
            return
        }

        // optString yields an empty string for a missing method, which becomes null here.
        val method = messageDict.optString("method").takeUnless { it.isNullOrEmpty() }
        val params = messageDict.optJSONObject("params")

        // ai.asr 翻译事件：method 为 ai.asr.{callId} 或 params.eventChannel 为 ai.asr.{callId}
        if (handleAsrEventIfNeeded(messageDict, method)) return

        // subscribeTranslation refuses to subscribe until this flag is set.
        if (method == "verto.clientReady") {
            clientReady = true
            logI("Verto 服务器就绪 (verto.clientReady)", TAG)
            return
        }

        if (method == "verto.ping") {
            logI("收到 Verto 心跳 (verto.ping)", TAG)
            return
        }

        // The listener gets params, which may be null, together with the raw text.
        if (method == null) {
            logI("收到无 method 的 Verto 消息, eventChannel: ${messageDict.optString("eventChannel")}", TAG)
            listener?.onVertoMessage(null, params, jsonString)
            return
        }

        logI("收到 Verto Method: $method", TAG)
        listener?.onVertoMessage(method, params, jsonString)
    }

    /** 若为 ai.asr 翻译事件则解析并回调 onReceiveTranslateMessage，返回 true 表示已处理 */
    private fun handleAsrEventIfNeeded(messageDict: JSONObject, method: String?): Boolean {
        val params = messageDict.optJSONObject("params")
        // An ai.asr.* method reads from params, or from the whole message if params is missing.
        // Otherwise params or the top level must carry a non-empty eventChannel, or the frame is
        // not treated as an ASR event.
        val dataSource: JSONObject = when {
            method != null && method.startsWith(ASR_CHANNEL_PREFIX) -> params ?: messageDict
            params != null && params.optString("eventChannel").isNotEmpty() -> params
            messageDict.optString("eventChannel").isNotEmpty() -> messageDict
            else -> return false
        }
        // For example, method ai.asr.42 with params that lack eventChannel gives the channel
        // ai.asr.42. A channel outside ai.asr. returns false, and the frame falls through to
        // normal handling.
        val eventChannel = dataSource.optString("eventChannel").takeUnless { it.isEmpty() } ?: method ?: ""
        if (!eventChannel.startsWith(ASR_CHANNEL_PREFIX)) return false
        // A mismatch, including a null currentCallId, is only logged.
        if (eventChannel != "$ASR_CHANNEL_PREFIX$currentCallId") {
            logI("ai.asr 通道与本地 callId 不一致: channel=$eventChannel, currentCallId=$currentCallId（仍处理）", TAG)
        }

        val data = dataSource.optJSONObject("data")
        if (data == null) {
            logI("ai.asr 事件缺少 data 节点，丢弃", TAG)
            return true
        }
        // A missing language drops the event without any log line.
        val language = data.optString("language").takeUnless { it.isEmpty() } ?: return true
        val text = data.optString("text").takeUnless { it.isEmpty() } ?: run {
            logI("ai.asr 事件 text 为空，丢弃", TAG)
            return true
        }
        val engine = data.optString("engine").takeUnless { it.isEmpty() }
        if (engine != null) {
            logI("ai.asr. engine: $engine", TAG)
        }
        // Both sides are normalized before the comparison; zh_CN and zh-cn both become zh-cn. The
        // message is marked as self when its language matches CallTranslationUtil.otherLang().
        val isSelf = normalizeLang(language) == normalizeLang(CallTranslationUtil.otherLang())
        logI("收到翻译信息: text=$text, language=$language, isSelf=$isSelf", TAG)

        listener?.onReceiveTranslateMessage(
            TranslationMessage(
                text = text,
                isSelf = isSelf
            )
        )
        return true
    }

    /**
     * Locale.ROOT keeps the result independent of the device locale.
     */
    private fun normalizeLang(lang: String): String = lang.lowercase(Locale.ROOT).replace('_', '-')

    private fun sendJSON(method: String, params: JSONObject?) {
        val message = JSONObject()
        message.put("jsonrpc", "2.0")
        message.put("id", rpcId.incrementAndGet())
        message.put("method", method)
        if (params != null) {
            message.put("params", params)
        }
        
        val json = message.toString()
        // send returns false when the socket is null, closing or closed, or when its outgoing
        // buffer is full; the message is then only logged and is not queued or retried.
        if (webSocket?.send(json) == true) {
            logI("发送 Verto 信令: $json", TAG)
        } else {
             logE("发送 Verto 信令失败(连接未建立): $json", TAG)
        }
    }

    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            logI("Verto WebSocket 握手成功，已建立物理连接", TAG)
            listener?.onVertoConnected()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            receiveMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close frame so the closing handshake finishes and onClosed
            // follows.
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            logI("Verto WebSocket 已关闭。状态码: $code, 原因: $reason", TAG)
            listener?.onVertoDisconnected(null)
        }

        // OkHttp does not call onClosed after a failure, so this is the only disconnect notice on
        // that path.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            logE("Verto WebSocket 失败: ${t.message}", TAG)
            listener?.onVertoDisconnected(t.message)
        }
    }
}
