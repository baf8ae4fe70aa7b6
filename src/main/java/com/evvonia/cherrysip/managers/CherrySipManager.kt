/*
 * Bridges a native SIP stack and the app. startCherrySip launches the native stack on its own
 * thread. The stack then calls back into started, stopped, uaEvent, onModuleEvent, handleVideo and
 * handleAudioFilterDec with comma-separated strings and raw pointers. Each callback maps a pointer
 * to a UserAgent or Call, updates that object's state, and publishes an Event on eventFlow from an
 * IO coroutine scope. Outgoing actions such as register, callDial, the answer methods and
 * callReject go through Api. uaEvent drops every event until started() has set cherrySipStatus to
 * STARTED.
 */
package com.evvonia.cherrysip.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFormat
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import android.util.Size
import android.view.TextureView
import com.evvonia.cherrysip.Api
import com.evvonia.cherrysip.CherrySipSDK
import com.evvonia.cherrysip.baresip.BfCPState
import com.evvonia.cherrysip.baresip.Call
import com.evvonia.cherrysip.baresip.CallError
import com.evvonia.cherrysip.baresip.CallEvent
import com.evvonia.cherrysip.baresip.CallEventType
import com.evvonia.cherrysip.baresip.CallStatus
import com.evvonia.cherrysip.baresip.CallType
import com.evvonia.cherrysip.baresip.CherrySipStatus
import com.evvonia.cherrysip.baresip.Config
import com.evvonia.cherrysip.baresip.Event
import com.evvonia.cherrysip.baresip.EventType
import com.evvonia.cherrysip.baresip.SipMsg
import com.evvonia.cherrysip.baresip.UaEventType
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.baresip.UserAgentEvent
import com.evvonia.cherrysip.baresip.YUVMODE
import com.evvonia.cherrysip.media.AudioSourceConfigParser
import com.evvonia.cherrysip.media.CodecInfoHelper
import com.evvonia.cherrysip.media.SdpFmtpGenerator
import com.evvonia.cherrysip.others.AudioParams
import com.evvonia.cherrysip.screencapture.ScreenCaptureManager
import com.evvonia.cherrysip.util.BitmapUtil
import com.evvonia.cherrysip.util.CheckUtil
import com.evvonia.cherrysip.util.LogUtil
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logE
import com.evvonia.cherrysip.util.logI
import com.evvonia.cherrysip.util.logW
import com.evvonia.cherrysip.util.ObservableArrayList
import com.evvonia.cherrysip.util.Utils
import java.io.File
import java.io.FileInputStream
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.util.GregorianCalendar
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object CherrySipManager {
  /**
   * Every event emission and every delayed task runs in this scope, so native callback threads
   * return at once. SupervisorJob keeps one failing child from cancelling the others.
   */
  private val cherrySipScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  /**
   * Filled by the "create" branch of uaEvent. uaEvent loops over it to find accounts that share an
   * AoR.
   */
  val uas = ObservableArrayList<UserAgent>()
  /**
   * Observable so that the listeners registered in startCherrySip can keep audioCallHash in step
   * with removals and clears.
   */
  val calls = ObservableArrayList<com.evvonia.cherrysip.baresip.Call>()
  /**
   * Read only in the "create" branch of uaEvent, keyed by account AoR, to supply a saved password.
   */
  val aorPasswords = mutableMapOf<String, String>()
  /**
   * Both flags start as the device's availability of the effect. uaEvent checks them before it
   * creates effects on a new audio session id.
   */
  var aec =  AcousticEchoCanceler.isAvailable()
  var agc =  AutomaticGainControl.isAvailable()
  /**
   * Each handle is released and replaced when a new session id arrives. releaseAudioEffects frees
   * all of them when a call closes.
   */
  private var aecEffect: AcousticEchoCanceler? = null
  private var playerAecEffect: AcousticEchoCanceler? = null
  private var agcEffect: AutomaticGainControl? = null
  private var nsEffect: NoiseSuppressor? = null
  private val ns =  NoiseSuppressor.isAvailable()
  var currentUa: UserAgent? = null
  val sipMsgs: MutableList<SipMsg> = mutableListOf()
  /**
   * Moves from INIT to STARTING in startCherrySip, to STARTED in started(), and to STOPPED in
   * stopped(). startCherrySip proceeds only from INIT or STOPPED.
   */
  var cherrySipStatus = CherrySipStatus.INIT
  var yuvmode: YUVMODE = YUVMODE.NV21
  var cameraId: String = ""
  val screenCaptureMgr by lazy { ScreenCaptureManager(CherrySipSDK.applicationContext) }
  /**
   * Created with the default arguments, so it has no replay and no extra buffer. emit suspends
   * until every current subscriber has taken the event. With no subscribers the event is dropped.
   */
  private val _eventFlow = MutableSharedFlow<Event>()
  val eventFlow: SharedFlow<Event> = _eventFlow
  /**
   * Filled in startCherrySip from CodecInfoHelper lookups. A blank h265 name makes the
   * "decoder_update" branch log H265 as unsupported.
   */
  var h264_decoder_name:String = ""
    private set
  var h265_decoder_name:String = ""
    private set
  /**
   * Keyed by Long. Entries whose value has the same callp as a call removed from calls are pruned,
   * and the whole map is cleared when calls is cleared.
   */
  val audioCallHash= ConcurrentHashMap<Long,com.evvonia.cherrysip.baresip.Call>()
  init {
    // Routes H323 events into the same flow, so collectors see SIP and H323 events on one stream.
    CherryH323Manager.emitEvent = { event -> cherrySipScope.launch { _eventFlow.emit(event) } }
  }

  fun startCherrySip() {
    // Returns early while the stack is STARTING or STARTED, so repeated calls do not start a
    // second native thread.
    if (cherrySipStatus != CherrySipStatus.INIT && cherrySipStatus != CherrySipStatus.STOPPED) {
      logD("sip already running")
      return
    }
    cherrySipStatus = CherrySipStatus.STARTING
    var CSNetAddressString = ""
    for ((key, value) in CSNetManager.linkAddressesMap) {
      CSNetAddressString += ";$key;$value"
    }
    logI("Link addresses: $CSNetAddressString")
    // A missing or empty config value falls back to "cherrysip" as the software name given to
    // sipStart.
    val useragent = Config.variable("user_agent")
    mediaInit()
    // sipStart is a native call run on its own thread, so this method returns straight away.
    // cherrySipStatus stays STARTING until started() or stopped() changes it.
    Thread {
      sipStart(
        CherrySipSDK.filesPath, CSNetAddressString.removePrefix(";"), CherrySipSDK.logLevel,
        useragent?.ifEmpty { "cherrysip" } ?: "cherrysip"
      )
    }.start()

    h264_decoder_name =  CodecInfoHelper.findDecoderForType("video/avc")
    h265_decoder_name =  CodecInfoHelper.findDecoderForType("video/hevc")

    // These listeners are added each time the start guard passes.
    calls.onAdd.add { _, call ->
      logD("callmgr: add call ${call.callp.toString(16)}")
    }

    calls.onRemove.add { _, call ->

      logD("callmgr: remove call ${call.callp.toString(16)}")
      // Matches on callp rather than key, so every map entry that points at the removed call is
      // dropped.
      audioCallHash.entries.removeIf { it.value.callp == call.callp }
    }

    calls.onClear.add {
      logD("clear calls")
      audioCallHash.clear()
    }
  }

  fun mediaInit() {
  }

  @JvmStatic
  fun register(aor: String) {
    // Reuses an existing user agent for this AoR, or allocates a new one. A zero pointer from
    // uaAlloc means allocation failed and is reported as UA_CREATE_FAILED. The outcome of
    // registration arrives later as uaEvent "registering", "registered" or "registering failed".
    val ua = UserAgent.ofAor(aor)
    if (ua == null) {
      val uap = UserAgent.uaAlloc(aor)
      if (uap == 0L) {
        emitRegEvent(UaEventType.UA_CREATE_FAILED, null, "Failed to allocate user agent")
      } else {
        logI("ua alloc and register")
        Api.ua_register(uap)
      }
    } else {
      logI("ua register use ua already existed")
      Api.ua_register(ua.uap)
    }
  }

  /**
   * Returns the new Call once connect succeeds, otherwise null. Preconditions: no call already in
   * progress, a user agent, a non-empty URI that completes to a valid one, and granted audio
   * focus. The uaTemp default is read from currentUa at the moment of the call.
   */
  @JvmStatic
  fun callDial(
    callUri: String,
    callType: CallType,
    pv: TextureView?,
    textureViews: List<TextureView>,
    uaTemp: UserAgent? = currentUa,
    encoderResolution:Size = Size(1920,1080),
    staticBitmap: Bitmap? = null,
    callParams: Map<String, String> = emptyMap()
  ): com.evvonia.cherrysip.baresip.Call? {

    if (Call.inCall()) {
      logD("already in call")
      return null
    }
    logD("callDial Uri: $callUri callType=$callType")
    // Falls back to currentUa only when uaTemp is explicitly null. A null result aborts the dial
    // before any audio focus is taken.
    val ua = if (uaTemp != null) {
      logD("use ua ${uaTemp.account.aor} uap:${uaTemp.uap}" )
      uaTemp
    } else {
      logD("using currentUa")
      currentUa
    }
    if (ua == null) {
      logD("not avaliable ua")
      return null
    }
    val aor = ua.account.aor

    var uri = callUri.trim()

    if (uri.isEmpty()) {
      logE("uri is empty")
      return null
    }
    val uri_complete: String
    if (CheckUtil.isValidIPAddressWithPortFast(uri)) {
      uri_complete = "sip:$uri"
    } else {
      if (CheckUtil.isTelNumber(uri)) {
        uri = "tel:$uri"
      }
      if (CheckUtil.isTelUri(uri)) {
        // Translate to SIP URI
        if (ua.account.telProvider == "") {
          // A tel URI on an account with no telProvider ends the dial with null and no log line.
          return null
        } else {
          uri_complete = Utils.telToSip(uri, ua.account)
        }
      } else {
        uri_complete = Utils.uriComplete(uri, aor)
      }
    }

    if (!CheckUtil.checkUri(uri_complete)) {
      logE("invalid uri > $uri_complete")
      return null
    }

    // Focus is requested only after the URI checks. Every later failure path abandons it again.
    if (!CSAudioManager.requestAudioFocus()) {
      logE("request audio focus errro")
      return null
    }

    // 0 for audio and 3 for video. This value is passed as the second argument to
    // setMediaDirection and also decides whether vidcfg is filled.
    var  videoDir = when(callType){
      CallType.Audio -> {
        0
      }
      CallType.Video -> {
        3
      }
    }
    // A zero pointer from callAlloc means no native call was created.
    val callp = ua.callAlloc(0L, 1)
    logD("callp is $callp uri=$uri_complete videoDir= $videoDir")

    if (callp != 0L) {
      val call = Call(callp, ua, uri_complete, "out", CallStatus.OUTGOING)
      call.resolution = encoderResolution
      call.callParams = callParams.toMutableMap()
      // A second texture view, when given, becomes the BFCP view. Only index 1 is used for that.
      if (textureViews.size > 1) {
        call.setBfcpView(textureViews[1])
      }

      if (videoDir == 0) {
        logD("virdir is inactive, call no video ")
        call.setMediaDirection(3,  0)
      } else {
        // The static bitmap is kept only when the call parameter "staticImgVideo" is non-blank.
        if(call.getCallParam("staticImgVideo").isNotBlank()){
          call.staticBitmap = staticBitmap
        }
        // When the camera is off at start, direction 1 is used instead of videoDir.
        if (!call.cameraEnableOnStart) {

          call.setMediaDirection(3, 1)
        } else {
          call.setMediaDirection(3, videoDir)
        }
      }

      if (videoDir != 0) {
        call.vidcfg.apply {
          width = call.resolution.width
          height = call.resolution.height
          previewView = pv
          this.textureViews = textureViews
        }
      }

      // add() runs before connect(). uaEvent looks calls up with Call.ofCallp, and its "call
      // outgoing" branch dereferences the result with !!.
      call.add()
      call.checkAndSetupBfcp()

      if (call.connect(uri_complete)) {
        logI("call_connect call ok")
        return call
      } else {
        logE("call_connect $callp failed")
        // Undoes the setup in reverse order: the call leaves the list, its resources are
        // destroyed, and audio focus is given back.
        call.remove()
        call.destroy()
        CSAudioManager.abandonAudioFocus()
        return null
      }
    } else {
      logE("call create error!")
      CSAudioManager.abandonAudioFocus()
      return null
    }
  }

  private fun emitRegEvent(regEventType: UaEventType, uap: UserAgent?, evt: String) {
    // Fire-and-forget: each event gets its own coroutine on the IO dispatcher. Events launched one
    // after another are therefore not guaranteed to reach collectors in the same order.
    cherrySipScope.launch { emitRegEventJob(regEventType, uap, evt) }
  }

  private fun callEventEmit(callEventType: CallEventType, ua: UserAgent, call: com.evvonia.cherrysip.baresip.Call?, evt: String, evtData: Any? = null) {
    cherrySipScope.launch { callEventEmitJob(callEventType, ua, call, evt, evtData) }
  }

  private suspend fun emitRegEventJob(regEventType: UaEventType, uap: UserAgent?, evt: String) {
    _eventFlow.emit(UserAgentEvent(regEventType, uap, evt))
  }
  private suspend fun callEventEmitJob(callEventType: CallEventType, ua: UserAgent, call: com.evvonia.cherrysip.baresip.Call?, evt: String, evtData: Any?,) {
    val event = CallEvent(callEventType, ua, call, evt, evtData)
    // The call's own state is updated before the event is emitted, so collectors reading
    // call.status see the new state.
    call?.onCallStateChanged(callEventType)
    logD("callEventEmit callStatus: ${call?.status}")
    _eventFlow.emit(event)
  }

  /**
   * data is a list of key=value pairs separated by commas. A pair without "=" throws
   * IndexOutOfBoundsException, which the "mevt" branch of uaEvent catches.
   */
  private fun bfcpEventHandler(event: String, data: String, uap: Long, callp: Long) {
    when (event) {
      "bfcp_start" -> {
        // "bfcp_start" uses the callp argument. "floor_ctrl" and "hello_ack" take the call pointer
        // from the data string instead.
        if (callp == 0L) {
          logD("no call added")
          return
        }
        val call = Call.ofCallp(callp)
        call?.let {
          logD("bfcpState set START")
          it.bfcpState = BfCPState.START
        }
      }
      "floor_ctrl" -> {
        // For example, "user=2,st=1,callp=4660" gives user 2, status value 1 and call pointer
        // 4660.
        val dataMap = data.split(",").filter { it.isNotEmpty() }.associate { entry ->
          entry.split("=").let { it[0] to it[1] }
        }
        // A missing or unparseable user or st becomes 0. If fromValue has no status for the value,
        // the event is dropped.
        val user = dataMap["user"]?.toIntOrNull() ?: 0
        val stString = dataMap["st"]
        val statusValue = stString?.toIntOrNull() ?: 0
        val status =Api.BfcpReqstat.fromValue(statusValue)
        logD("floor_ctrl> user=$user status=$statusValue")
        if(status == null){
          logD("error no status")
          return
        }
        // A missing callp falls back to 0, which becomes 0L after toString and toLongOrNull.
        val callpString = dataMap["callp"] ?: 0
        val floorCallp = callpString.toString().toLongOrNull() ?: 0L
        val call = Call.ofCallp(floorCallp)
        call?.let {
          // "my" means the floor holder equals the bfcpUserId stored by "hello_ack". Any other
          // user is "peer".
          val from = if (user == call.bfcpUserId) "my" else "peer"
          logD("myfloor myid = ${call.bfcpUserId} userid=$user floor ctrl is $from")
          it.bfcpReqState = status
          // Collectors get the mapped call event, and then the call itself handles the same state
          // and origin.
          callEventEmit(Api.toCallEventType(status), it.ua, it, from)
          call.onBfcpEvent(it.bfcpReqState, from)
        }
      }
      "bfcp_video_start" -> {
        val call = Call.ofCallp(callp)
        call?.let {
          // The encoder and decoder are started only if "encoder_update" or "decoder_update" has
          // already stored their pointers. A key frame is requested 5000 ms after the encoder
          // starts.
          if (it.bfcpEncoderPointer != 0L) {
            it.startBfcpEncoder()
            cherrySipScope.launch {
              delay(5 * 1000)
              requestBfcpKeyFrame(it)
            }
          }
          if (it.bfcpDecoderPointer != 0L) {
            it.startBfcpDecoder(it.bfcpDecoderPointer)
          }
        } ?: run {
          logE("not found call")
        }
      }
      "hello_ack" -> {
        // Stores this side's BFCP user id for later "floor_ctrl" comparisons.
        val dataMap = data.split(",").filter { it.isNotEmpty() }.associate { entry ->
          entry.split("=").let { it[0] to it[1] }
        }
        val userId = dataMap["user"]?.toIntOrNull() ?: 0
        val callpString = dataMap["callp"]
        // A missing callp gives the string "null", which fails toLongOrNull and ends as 0L.
        val floorCallp = callpString.toString().toLongOrNull() ?: 0L
        val call = Call.ofCallp(floorCallp)
        call?.let {
          it.bfcpUserId = userId
          logD("bfcp hello ack call ${floorCallp.toULong().toString(16)}-> userid=$userId")
        }
      }
      else -> {
        logD("bfcp event: $event, data: $data")
      }
    }
  }

  fun baresipModuleEvent(param: String, uap: Long, callp: Long) {
    // param is the full uaEvent string. For example, "mevt,aaudio,src param,srate=48000,ch=2"
    // splits into module "aaudio", event "src param" and data "srate=48000,ch=2". limit = 4 keeps
    // the data's commas intact. Fewer than four fields throws, and uaEvent catches it.
    val fields = param.split(",", limit = 4)
    val modValueString = fields[1]
    val eventValueString = fields[2]
    val dataval = fields[3]

    when (modValueString) {
      "aaudio" -> {
        when (eventValueString) {
          "src param" -> {
            // Parse parameter string into a map
            val paramsMap = dataval.split(",")
              .filter { it.isNotEmpty() }
              .associate { param ->
                val (key, valueString) = param.split("=")
                key to valueString
              }

            // Missing or non-numeric values become 0 here. In the aumixf branches ch defaults to 1
            // instead.
            val srate = paramsMap["srate"]?.toIntOrNull() ?: 0
            val ch = paramsMap["ch"]?.toIntOrNull() ?: 0
            val ptime = paramsMap["ptime"]?.toIntOrNull() ?: 0
            val fmt = paramsMap["fmt"]?.toIntOrNull() ?: 0
            val dur = paramsMap["dur"]?.toIntOrNull() ?: 0
            val aptr = paramsMap["aptr"]?.toLongOrNull() ?: 0L

            logD("Audio source parameters:")
            logD("  Sample rate: $srate Hz")
            logD("  Channels: $ch")
            logD("  Packet time: $ptime ms")
            logD("  Format: $fmt")
            logD("  Duration: $dur")
            logD("  AudioPointer: $aptr")

            // The audio pointer identifies the call. A zero pointer leaves every call untouched.
            if(aptr != 0L){
              val call = Call.ofAudio(aptr)
              call?.apply {
                audioSourceSamplerate = srate
                audioSourceChannel = ch
                // An unknown format code falls back to 16-bit PCM.
                audioFmt = Api.AudioFormat.fromInt(fmt)?.toAndroidEncoding() ?: AudioFormat.ENCODING_PCM_16BIT
              }
            }
          }
          else -> {
            logD("unknown module event :$eventValueString")
          }
        }
      }

      "aumixf" -> {
        when (eventValueString) {
          "alloc" -> {
            val paramsMap = dataval.split(",")
              .filter { it.isNotEmpty() }
              .associate { param ->
                val (key, valueString) = param.split("=")
                key to valueString
              }

            val aptr = paramsMap["aptr"]?.toLongOrNull() ?: 0L
            val stp = paramsMap["stp"]?.toLongOrNull() ?: 0L
            val srate = paramsMap["srate"]?.toIntOrNull() ?: 0
            val ch = paramsMap["ch"]?.toIntOrNull() ?: 1
            // update call info parameter
            if(aptr != 0L){
              val call = Call.ofAudio(aptr)
              call?.apply {
                // Stores the mix filter pointer with its sample rate and channel count on the call
                // that owns this audio pointer.
                setAudioMixParams(stp, srate, ch)
                logD("set audio mix filter pointer ok")
              }
            }
          }
          "dec_alloc" -> {
            val paramsMap = dataval.split(",")
              .filter { it.isNotEmpty() }
              .associate { param ->
                val (key, valueString) = param.split("=")
                key to valueString
              }
            val aptr = paramsMap["aptr"]?.toLongOrNull() ?: 0L
            val srate = paramsMap["srate"]?.toIntOrNull() ?: 0
            val ch = paramsMap["ch"]?.toIntOrNull() ?: 1
            // update call info parameter
            if(aptr != 0L){
              val call = Call.ofAudio(aptr)
              call?.apply {
                // The decoder side sets only the input rate and channels. No filter pointer is
                // carried here.
                setAudioInParams(srate, ch)
                logD("set audio in param srate = $srate channel = $ch")
              }
            }
          }
          else -> {
            logD("unknown module event :$eventValueString")
          }
        }
      }
      "mcodec" -> {
        // Separate from the "mcodec" branch of onModuleEvent, which uses different event names and
        // field positions.
        onMcodecEvent(eventValueString, dataval, uap, callp)
      }

      "bfcp" -> {
        bfcpEventHandler(eventValueString, dataval, uap, callp)
      }
      "h323"->{
        CherryH323Manager.onH323ModuleEvent(eventValueString, dataval, uap, callp)
      }

      "andvidsrc" ->{
        andVideoSourceEvent(eventValueString, dataval, uap, callp)
      }
      "mediacodec" ->{
        // "mod_init" and any other mediacodec event take no action.
        when(eventValueString){
          "mod_init"->{

          }
        }
      }
      else -> {
        logD("unknown module :$modValueString")
      }
    }
  }

  private fun onMcodecEvent(event: String, data: String, uap: Long = 0L, callp: Long = 0L) {
    when (event) {
      "encoder_udpate" -> {
       val dataMap = data.split(",").filter { it.isNotEmpty() }.associate { entry ->
          entry.split("=").let { it[0] to it[1] }
        }
        // "stp" and "vid" default to "0". A value that is present but not a number throws
        // NumberFormatException, which uaEvent catches.
        val stp = dataMap.getOrDefault("stp", "0").toLong()
        val vid = dataMap.getOrDefault("vid", "0").toLong()
        val encoderName = dataMap["codec"]
        val fmtp = dataMap["fmtp"]
        val call = Call.ofVideo(vid)
        if (call == null) {
          logE("not found call for $vid")
        } else {
          // is_video2 sends the pointer either to the secondary (BFCP) encoder slot or to the main
          // codec. The codec name matches "H265" case-insensitively, and anything else counts as
          // H264.
          if(Api.is_video2(call.callp, vid)){
            call.bfcpEncoderPointer = stp
            call.bfcpEncoderVideoCodec = if(encoderName?.equals("H265",true) == true){
              Call.VideoCodec.H265
            }else Call.VideoCodec.H264

            logD("bfcp encoder name = ${call.bfcpEncoderVideoCodec}")

          }else{
            call.encoderVideoCodec = if(encoderName?.equals("H265",true) == true){
              Call.VideoCodec.H265
            }else Call.VideoCodec.H264
            call.checkAudioToVideo()
          }
          logD("start encoder for call ${call.callp.toString(16)}")

        }
      }
    }
  }

  fun andVideoSourceEvent(event: String, data: String, uap: Long, callp: Long) {
    when (event) {
      "start" -> {
        // Same key=value format as the other module events. The "dev" value "bfcp" selects the
        // secondary source pointer.
        val dataMap = data.split(",").filter { it.isNotEmpty() }.associate { entry ->
          val pair = entry.split("=")
          pair[0] to pair[1]
        }
        val deviceName = dataMap["dev"]
        val vidString = dataMap["vid"]
        val vidp = vidString?.toLongOrNull() ?: 0L
        val stpString =dataMap["stp"]
        val stp = stpString?.toLongOrNull() ?: 0L
        logD("vidsrc start vidp=$vidp deviceName=$deviceName stp=$stp")

        if(vidp != 0L){
          val call = Call.ofVideo(vidp)
          if (call != null) {
            if(deviceName == "bfcp"){
              call.bfcpAndvidsrcPointer = stp
            } else {
              logD("set android vid srcPointer to $stp")
              call.andvidsrcPointer = stp
              // Only the main video source triggers a key frame request when it starts.
              call.requestKeyFrame()
            }
          }
        }
      }
      "stop" -> {
        val dataMap = data.split(",").filter { it.isNotEmpty() }.associate { entry ->
          val pair = entry.split("=")
          pair[0] to pair[1]
        }
        val stpString =dataMap["stp"]
        val stp = stpString?.toLongOrNull() ?: 0L
        // On stop the call is found by source pointer, and each slot holding that pointer is
        // cleared. If both slots hold it, both are cleared.
        val call = Call.ofVideoSrcPointer(stp)
        call?.let {
          if(it.bfcpAndvidsrcPointer == stp){
            it.bfcpAndvidsrcPointer = 0L
          }
          if(it.andvidsrcPointer == stp){
            it.andvidsrcPointer = 0L
          }
        }
      }
      else -> {
        logW("unknown module event :$event")
      }
    }
  }

  /**
   * Release audio effects
   */
  fun releaseAudioEffects() {
    // Invoked from the "call closed" branch of uaEvent. Handles that are already null are skipped,
    // so repeated calls do nothing further.
    aecEffect?.release()
    aecEffect = null
    playerAecEffect?.release()
    playerAecEffect = null
    agcEffect?.release()
    agcEffect = null
    nsEffect?.release()
    nsEffect = null
    logD("Audio effects released")
  }

  @JvmStatic
  @Throws(UnsupportedEncodingException::class)
  fun uaEvent(event: String, uap: Long, callp: Long) {
    // Every event is dropped until started() sets STARTED. The first comma-separated field selects
    // the branch. Branches that index arr[n] assume the native side sent enough fields.
    if (cherrySipStatus == CherrySipStatus.STARTED) {
      val arr = event.split(",")
      val fstarg = arr[0]
      when (fstarg) {
        "sndfile dump" -> {
          logD("Got sndfile dump ${arr[1]}")
          if (com.evvonia.cherrysip.baresip.Call.inCall()) {
            // A path ending in "enc.wav" goes to slot 0 of the first call's dumpFiles. Every other
            // path goes to slot 1.
            if (arr[1].endsWith("enc.wav")) {
              com.evvonia.cherrysip.baresip.Call.calls()[0].dumpFiles[0] = arr[1]
            } else {
              com.evvonia.cherrysip.baresip.Call.calls()[0].dumpFiles[1] = arr[1]
            }
          }
        }

        "player sessionid" -> {
          // toInt throws on a non-numeric id. The new player effect replaces, and first releases,
          // the one before it.
          val sessionId = arr[1].toInt()
          logD("got player sessionid $sessionId")
          if (CherrySipManager.aec) {
            playerAecEffect?.release()
            playerAecEffect = AcousticEchoCanceler.create(sessionId)
          }
        }

        "recorder sessionid" -> {
          val sessionId = arr[1].toInt()
          logD("got recorder sessionid $sessionId")

          // The previous effect is released before a new one is made on the new session. create
          // can return null, hence the safe calls.
          if (CherrySipManager.aec && AcousticEchoCanceler.isAvailable()) {
            aecEffect?.release()
            aecEffect = AcousticEchoCanceler.create(sessionId)
            aecEffect?.enabled = true
            logD("AEC enabled for session $sessionId")
          }
          // Create and configure AGC
          if (CherrySipManager.agc && AutomaticGainControl.isAvailable()) {
            agcEffect?.release()
            agcEffect = AutomaticGainControl.create(sessionId)
            agcEffect?.enabled = true
            logD("AGC enabled for session $sessionId")
          }
          // Create and configure NS
          if (CherrySipManager.ns && NoiseSuppressor.isAvailable()) {
            nsEffect?.release()
            nsEffect = NoiseSuppressor.create(sessionId)
            nsEffect?.enabled = true
            logD("NS enabled for session $sessionId")
          }
        }

        "create" -> {
          // Wraps the native pointer, adds it to uas, and then runs H323 or SIP account setup
          // according to the account type.
          val ua = UserAgent(uap)

          uas.add(ua)
          val account = ua.account

          logD("ua created:${uap.toULong().toString(16)} aor:${account.aor}")

          if (account.isH323) {
            CherryH323Manager.onH323UaCreated(ua)
          } else {
            // SIP account
            account.onSipAccountCreate()
          }

          // Applies only when the account has an auth user and its password equals this literal. A
          // saved password for the AoR replaces it both natively and on the account. Otherwise the
          // same literal is written back.
          if (account.authUser != "" && account.authPass == "t%Qa?~?J8,~6") {
            // auth_pass was not set explicitly, use a saved password if there is one
            val pass = aorPasswords[account.aor]
            if (pass != null) {
              Api.account_set_auth_pass(account.accp, pass)
              account.authPass = pass
            } else {
              Api.account_set_auth_pass(account.accp, "t%Qa?~?J8,~6")
            }
          }
          emitRegEvent(UaEventType.UA_CREATED, ua, "UA created")
          logD("got uaEvent $event/${account.aor}")
        }

        "mevt" -> {
          try {
            // Exceptions from parsing module data are caught and logged here, so they do not
            // propagate out of uaEvent.
            baresipModuleEvent(event, uap, callp)
          } catch (e: Exception) {
            Log.e("CherrySip","mevt", e)
            logE("mevt error ${e.message} $e")
          }
        }

        else -> {
          val ua = UserAgent.ofUap(uap)
          val aor = ua?.account?.aor
          if (ua == null) {
            when (fstarg) {
              "snapshot" -> {
                // arr[2] is the snapshot file path. The file is deleted afterwards whether or not
                // it was saved, and also when it is empty.
                val file = File(arr[2])
                val len = file.length()
                if (len > 0L) {
                  val fileName = arr[2].split("/").last()
                  try {
                    val bitmap = FileInputStream(file).use { fis -> BitmapFactory.decodeStream(fis) }
                    BitmapUtil.savePicture(CherrySipSDK.applicationContext, bitmap!!, fileName)
                    logD("Saved snapshot $fileName")
                  } catch (e: Exception) {
                    // Also a file that is no image (decodeStream gives null)
                    logD("Failed to save snapshot $fileName")
                  }
                }
                file.delete()
              }

              else -> {
                logW("uaEvent did not find ua $uap")
              }
            }
          } else {
            val call = com.evvonia.cherrysip.baresip.Call.ofCallp(callp)
            // An unknown call with a non-zero pointer stops processing, except for the three
            // listed events, which arrive before a Call exists or after it is gone.
            if (call == null && callp != 0L) {
              val callErrors = setOf("incoming call", "call incoming", "call closed")
              if (!callErrors.contains(fstarg)) {
                logW("uaEvent $event did not find call $callp")
                return
              }
            }
            logD("uaEvent: $event/$aor/${callp.toULong().toString(16)}")
            // The handlers below act on ua, not uas[idx]. An event therefore runs once for each
            // entry that shares the AoR.
            for (idx in 0 until uas.size) {
              //   Loop over all accounts that have the same AoR
              if (uas[idx].account.aor == aor) {
                when (fstarg) {
                  "registering" -> {
                    emitRegEvent(UaEventType.REGISTERING, ua, "")
                  }

                  "registered" -> {
                    emitRegEvent(UaEventType.REGISTERED, ua, "")
                    // The first user agent to register becomes the default for callDial. Later
                    // registrations do not replace it.
                    if (currentUa == null) {
                      currentUa = ua
                    }
                  }

                  "unregistering" -> {
                    emitRegEvent(UaEventType.UNREGISTRING, ua, "")
                  }

                  "registering failed" -> {
                    val reason = arr[1]
                    logI("register failed reason = $reason")
                    // This reason triggers a network refresh before REGISTER_FAILED is emitted.
                    if(reason.contains("Protocol not supported")){
                      // Need to update network
                      logI("update network ")
                      CSNetManager.updateNetwork()
                    }
                    emitRegEvent(UaEventType.REGISTER_FAILED, ua, "")
                  }

                  "call outgoing" -> {
                    // The return inside let leaves uaEvent entirely, so a call in transfer emits
                    // nothing here.
                    call!!.let {
                      // Stop handling while the call is being transferred
                      if (it.status == CallStatus.TRANSFERRING) {
                        return
                      }
                      callEventEmit(CallEventType.CALL_OUTGOING, ua, it, "")
                    }
                  }

                  "call progress" -> {
                    val peer = call?.peername().orEmpty()
                    logD("Progress Call To Peer $peer")
                    callEventEmit(CallEventType.CALL_PROGRESS, ua, call, "")
                  }

                  "call ringing" -> {
                    val peer = call?.peername().orEmpty()
                    logD("Ring Call To Peer $peer")
                    callEventEmit(CallEventType.CALL_RINGING, ua, call, "")
                  }

                  "remote call answered" -> {
                    call?.let {
                      if (it.isVideoCall()) {
                        // key frame when received remote call answered  for caller
                        it.requestKeyFrame()
                        it.requestRemoteFrame()
                      }
                    }
                    logD("display name = ${call?.peername()}")
                    // Emitted as CALL_REMOTE_SDP. For video calls, key and remote frames are
                    // requested first.
                    callEventEmit(CallEventType.CALL_REMOTE_SDP, ua, call, "")
                  }

                  "call answered" -> {
                    call!!.let {
                      // Only a call still INCOMING becomes ANSWERED. This branch emits no event,
                      // and a video call requests a key frame only when its established direction
                      // is 2 or 3.
                      if (it.status == CallStatus.INCOMING) {
                        // Answered locally
                        it.status = CallStatus.ANSWERED
                      }


                      if (it.isVideoCall()) {

                        when(it.getEstablishedVideoDir()){
                          2, 3 -> {
                            it.requestKeyFrame()
                          }
                        }
                      }
                    }
                  }

                  "incoming call" -> {
                    // arr[1] is the peer URI and arr[2] an event handle that is stopped on
                    // rejection. Denied focus or an existing call leads to a 486 "Busy Here"
                    // reply.
                    val peerUri = arr[1]
                    val bevt_tcp = arr[2].toLong()

                    var reason = ""
                    if (!CSAudioManager.requestAudioFocus()) {
                      reason = "audio focus denied"
                    } else if (com.evvonia.cherrysip.baresip.Call.inCall()) {
                      LogUtil.i("CherrySip", "current call count =" + calls.size)
                      reason = "call auto rejected"
                    }
                    var sipmsgString = Api.sip_msg_xhdr(callp, "To")
                    logD("Sip msg TO: $sipmsgString")
                    if (reason != "") {
                      logD("Auto-rejecting incoming call ${uap.toULong().toString(16)}/$peerUri reason:$reason")
                      Api.sip_treply(callp, 486, "Busy Here")
                      Api.bevent_stop(bevt_tcp)
                    } else {
                      // Otherwise the SIP message is kept in the list and the invite is accepted.
                      // Collectors get it as the event data, with no Call yet.
                      val msg = SipMsg(callp)
                      logI("sip msg add :$callp")
                      msg.add()
                      Api.ua_accept(uap, callp)
                      callEventEmit(CallEventType.CALL_INVITE_INCOMING, ua, null, "", msg)

                    }
                  }

                  "call incoming" -> {
                    val peerUri = arr[1]

                    val newcall = com.evvonia.cherrysip.baresip.Call(callp, ua, peerUri, "in", com.evvonia.cherrysip.baresip.CallStatus.INCOMING)
                    newcall.add()

                    logI("sip msg count =" + sipMsgs.size)
                    // The new call takes the first stored message that isMyCall accepts, or null
                    // when none matches.
                    val sipMsg = sipMsgs.firstOrNull { newcall.isMyCall(it) }
                    newcall.sipMsg = sipMsg
                    logD("Incoming call >> ${uap.toULong().toString(16)}/${callp.toULong().toString(16)}/${peerUri} name=${newcall.peername()} call=${newcall} }")
                    // Turns the speaker on only when the preference asks for it and it is
                    // currently off.
                    if (CSAudioManager.speakerPhone && !CSAudioManager.isSpeakerPhoneOn(CSAudioManager.audioManager)) {
                      CSAudioManager.toggleSpeakerPhone()
                    }

                    callEventEmit(CallEventType.CALL_INCOMING, ua, newcall, "")
                  }

                  "call transfer" -> {
                    // TRANSFERRING makes "call outgoing" skip the call. "transfer failed" restores
                    // CONNECTED.
                    call!!.status = CallStatus.TRANSFERRING
                  }

                  "transfer failed" -> {
                    logD("AoR $aor call ${callp.toString(16)} transfer failed: ${arr[1]}")
                    // Restore existing call
                    call!!.let {
                      it.referTo = ""
                      if (it.status == CallStatus.TRANSFERRING) {
                        // Restore call connection
                        it.status = CallStatus.CONNECTED
                      }
                    }
                  }

                  "call redirect" -> {
                  }

                  "video call redirect" -> {
                  }

                  "call established" -> {
                    // Communication mode is set only if the audio manager is in another mode.
                    if (CSAudioManager.audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                      CSAudioManager.audioManager.mode =
                        AudioManager.MODE_IN_COMMUNICATION
                    }
                    call!!.let {
                      it.status = CallStatus.CONNECTED
                      it.onHold = false
                      // startTime is what "call closed" checks when it decides between rejected
                      // and missed.
                      it.startTime = GregorianCalendar()
                      it.startResourceWork()
                      // For video, BFCP reconnects after 50 ms, but only on outgoing calls whose
                      // peer URI is not in IP format and whose vendor brand is not the one
                      // excluded. A key frame follows 1900 ms later, about 1950 ms after
                      // establishment.
                      cherrySipScope.launch {
                        if (call.isVideoCall()) {
                          // Delay 50 ms for a period of time
                          delay(50)
                          // Need to re-establish Bfcp connection
                          if (call.dir == "out") {
                            if (!Utils.isSipIpFormat(call.peerUri) && call.ua.account.vendor.brand != "SuzhouKEDA") {
                              logD("Bfcp Auto Reconnect to PeerUri == ${call.peerUri}")
                              call.bfcpConnect()
                            }
                          }
                          delay(1900)
                          call.requestKeyFrame()
                          logD("established requestKeyFrame")
                        }
                      }
                    }
                    callEventEmit(CallEventType.CALL_CONNECTED, ua, call, "")
                  }

                  "call closed" -> {
                    // arr[1] is the reason text and arr[2] the SIP code. Audio effects are
                    // released even when no Call is found.
                    logD("AoR $aor call ${callp.toULong().toString(16)} is closed")
                    releaseAudioEffects()
                    if (call != null) {
                      // Get refer call
                      val referCall = call.newCall
                      if (referCall != null) {
                        referCall.onHoldCall = null
                        call.newCall = null
                      }
                      val oldCall = call.onHoldCall
                      if (oldCall != null) {
                        oldCall.newCall = null
                        oldCall.referTo = ""
                        call.onHoldCall = null
                      }
                      call.remove()
                      val reason = arr[1]
                      CSAudioManager.abandonAudioFocus()
                      val sipcode = arr[2]
                      // An outgoing call that never started counts as rejected, unless its reason
                      // starts with 408, 480 or "Connection reset by". For example, "486 Busy
                      // Here" gives rejected true, and "408 Request Timeout" gives false.
                      if (call.dir == "out") {
                        call.rejected = call.startTime == null &&
                          !(reason.startsWith("408") ||
                            reason.startsWith("480") ||
                            reason.startsWith("Connection reset by"))
                      }
                      // An incoming call is missed if it never started and was not rejected.
                      // callReject sets rejected beforehand, so it is not counted as missed.
                      call.missed =
                        call.dir == "in" && call.startTime == null && !call.rejected
                      call.closeReason = reason
                      call.destroyResource()
                      call.status = CallStatus.DISCONNECTED
                      callEventEmit(CallEventType.CALL_DISCONNECTED, ua, call, reason.trim())
                    } else {
                      val reason = arr[1].trim()
                      callEventEmit(CallEventType.CALL_DISCONNECTED, ua, null, reason)
                    }
                  }
                  "call update" -> {
                    // Either HOLD or RESUME updates
                    call!!.let {
                      // arr[1] values 0 and 1 mark the call held. Any other index clears it.
                      val heldIdx = arr[1].toInt()
                      it.held = (heldIdx == 0 || heldIdx == 1)
                    }
                  }
                  "remote call offered" -> {
                    // The sixth field "0" or "1" sets held, "2" or "3" clears it, and other values
                    // leave it unchanged.
                    when (arr[5]) {
                      "0", "1" -> {
                        call!!.held = true
                      }

                      "2", "3" -> {
                        call!!.held = false
                      }
                    }
                  }
                  "call rtcp" -> {
                    val type = arr[1]
                    // "tmmbr" carries a bitrate in arr[3] that is passed to the encoder. "vid_fir"
                    // asks for a key frame.
                    if (type == "tmmbr") {
                      val ssrc = arr[2]
                      val bitrate = arr[3].toInt()
                      logD("tmmbr msg ssrc=$ssrc bitrate=$bitrate")
                      logD("call ${callp.toULong().toString(16)}-${call?.peerUri} change encoder bitrate to " +
                          "$bitrate")
                      call?.changeVideoBitrate(bitrate)
                    }else if(type == "vid_fir"){
                      call?.let {
                        it.requestKeyFrame()
                      }
                    }
                  }

                  "call secure" -> {
                  }

                  "call verified" -> {
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  @JvmStatic
  fun messageEvent(uap: Long, peerUri: String, cType: String, msg: ByteArray) {
  }

  /**
   * Implemented natively and called only from the thread started in startCherrySip.
   */
  private external fun sipStart(path: String, address: String, logLevel: Int, software: String)

  private external fun sipStop(force: Boolean)


  fun command(cmd: String): String {
    // Passes the command text to the native command handler and returns its reply.
    return Api.baresip_command(cmd)
  }

  @JvmStatic
  fun started() {
    logD("cherrysip started")
    // Setting STARTED comes first, so uaEvent starts handling events before the network update,
    // module loads and codec setup. The service-started event is emitted last.
    cherrySipStatus = CherrySipStatus.STARTED
    CSNetManager.updateNetwork()
    Api.net_debug()
    Api.module_load("fakevideo")
    Api.module_load("webrtc_aecm")
    Api.module_load("augain")

    Api.module_load("auresamp")
    Api.module_load("debug_cmd")
    initMediaCodecForVideo()

    cherrySipScope.launch{_eventFlow.emit(Event(EventType.SIP_SERVICE_STARTED))}
  }
  fun initMediaCodecForVideo(){
    // These four capabilities are the only ones allowed into the H264 fmtp lines. Each generated
    // result becomes one CodecConfig with a trailing 0, and the whole array goes to the native
    // stack in one call.
    val videoH264Caps = listOf(
      SdpFmtpGenerator.VideoCapability(1920,1080,30, 0),
      SdpFmtpGenerator.VideoCapability(1280,720,30, 0),
      SdpFmtpGenerator.VideoCapability(3840,2160,15, 0),
      SdpFmtpGenerator.VideoCapability(3840,2160,30, 0)
    )

    val h264Results = SdpFmtpGenerator.generateSdpFmtpLines(CherrySipSDK.applicationContext,"video/avc", allowedCapabilities = videoH264Caps)
    val codecconfs = h264Results.map { Api.CodecConfig(it.codecName, it.toFmtpProperty(), 0) }.toTypedArray()
    Log.i("aaa","== fmtp ===\n $codecconfs")
    Api.setVideoCodecs(codecconfs)
  }

  @JvmStatic
  fun stopped(errStr: String) {
    logD("cherrysip stopped :$errStr")
    // Setting STOPPED lets startCherrySip run again and makes uaEvent drop all further events.
    cherrySipStatus = CherrySipStatus.STOPPED
    cherrySipScope.launch{_eventFlow.emit(Event(EventType.SIP_SERVICE_STOPPED))}
  }

  @JvmStatic
  fun onModuleEvent(mod: String, param: String) {
    logD("module event: [${mod}] params: $param")
    when (mod) {
      "ausrc_mp" -> {
        // limit = 4 keeps commas inside the config string. Exactly four fields are required:
        // event, source pointer, audio pointer and config.
        val data = param.split(",", limit = 4)
        when (data[0]) {
          "ausrc_mp_alloc" -> {
            if (data.size != 4) {
              logE(" what the fuck ? params count =" + data.size)
              return
            }
            val pointer: String = data[1]
            val callpString = data[2]
            val configString = data[3]

            // The third field is looked up as an audio pointer. toLong throws on non-numeric
            // input, and nothing in this method catches that.
            val call = Call.ofAudio(callpString.toLong())
            if ( call == null ){
              logE("audio source init wrong can't find call!!!!")
              return
            }
            call.audioSourcePointer = pointer.toLong()

            // An unparseable config leaves the call's previous audioStreamConfig in place. The
            // source pointer is stored before parsing.
            AudioSourceConfigParser.parse(configString)?.let {
              call.audioStreamConfig = it
            } ?: run {
              logE("audio source init wrong can't parse audio config!!!!")
            }

          }
          "ausrc_mp_stop" -> {
            logD("ausrc_mp_stop")
          }
        }

      }
      "mcodec" -> {
        // Split with no limit, so each branch reads fixed positions and expects no commas inside
        // values.
        val dataArr = param.split(",")
        when (dataArr[0]) {
          "enc_fir" -> {
            if (dataArr.size != 2) {
              logE("enc_fir invalid params")
              return
            }
            val vidp = dataArr[1]
            val call = Call.ofVideo(vidp.toLong())
            if (call == null) {
              logE("mcodec encoder_update: call not found")
              return
            }
            call.requestKeyFrame()
          }
          "decoder_open" -> {
          }
          "decoder_update" -> {
            // Fields are decoder pointer, video pointer and codec name. Only "H265" and "H264" are
            // listed as supported, and a missing H265 decoder makes H265 unsupported too.
            val pointer = dataArr[1].toLong()
            val callp = dataArr[2]
            val dec_name = dataArr[3]

            val call = Call.ofVideo(callp.toLong())
            if ( call == null ){
              logE("mcodec encoder_update: call not found")
              return
            }

            if(!((dec_name == "H265" && h265_decoder_name.isNotBlank()) || dec_name =="H264")){
              logE("mcodec decoder_update: codec> [$dec_name] not support")
            }

            // A secondary-stream decoder is only stored here and starts on "bfcp_video_start". The
            // main decoder starts at once.
            if(Api.is_video2(call.callp, callp.toLong())){
              call.setBfcpDeocoderPointer(pointer)
            }else{
              call.startDecoder(pointer)
            }

            logD("start Decoder for ${call.callp.toULong().toString(16)}")
          }
          "decoder_close" -> {
            val pointer = dataArr[1]
            // The call is found by codec pointer. An unknown pointer is only logged.
            val call = Call.ofCodecPointer(pointer.toLong())
            if(call!=null){
              logD("stop decoder for call(${call.callp.toString(16)})")
              call.stopDecoder()
            }else{
              logD("not find call for ($pointer)")
            }
          }
          "decoder2_update" -> {

          }
          "encoder_update" -> {
            if (dataArr.size != 4) {
              logE("mcodec encoder_update: invalid params")
              return
            }

            val pointer = dataArr[1]
            val callp = dataArr[2]
            val enc_name = dataArr[3]

            val call = Call.ofVideo(callp.toLong())
            if ( call == null ){
              logE("mcodec encoder_update: call not found")
              return
            }

            val pointerStp = pointer.toLong()
            if(Api.is_video2(call.callp, callp.toLong())){
              call.bfcpEncoderPointer = pointerStp
              // Matches "H265" case-sensitively, unlike onMcodecEvent. Any other name counts as
              // H264.
              call.bfcpEncoderVideoCodec = if(enc_name == "H265"){
                Call.VideoCodec.H265
              }else{
                Call.VideoCodec.H264
              }
              logD("bfcp encoder name = ${call.bfcpEncoderVideoCodec}")
            }else{
              call.encoderVideoCodec = if(enc_name == "H265"){
                Call.VideoCodec.H265
              }else{
                Call.VideoCodec.H264
              }
              call.checkAudioToVideo()

            }
            logD("start encoder for call ${call.callp.toString(16)}")
          }
          "encoder_close" -> {
            val pointer = dataArr[1]
            val call = Call.ofCodecPointer(pointer.toLong())
            if(call!=null){
              logD("stop encoder for call(${call.callp.toString(16)})")
              call.stopEncoder((pointer.toLong()))
            }else{
              logD("not find call for ($pointer)")
            }
          }
          "dec_err" -> {
            val stp = dataArr[1].toLong()
            val call = Call.ofCodecPointer(stp)
            if (call == null){
              logE("dec_err: call not found")
              return
            }
            // Reads the fields at positions 1, 3, 4 and 5, so at least six are needed. The two
            // data fields are joined with a comma into the CallError.
            val length = dataArr[3].toInt()
            val data1 = dataArr[4]
            val data2 = dataArr[5]
            callEventEmit(CallEventType.CALL_ERROR, call.ua, call, "decoder_error", CallError(call.callp, length, "$data1,$data2"))
          }
          "request_keyframe" -> {

          }
        }

      }

      "aufilter_dec" ->{
        val data = param.split(",")[0]
        when(data){
          "dec_update" -> {
            // Fields are filter pointer, audio pointer, sample rate, channels and format code. An
            // unknown format code makes !! throw.
            val udp = param.split(",")[1].toLong()
            val call_aptr = param.split(",")[2].toLong()

            val call = Call.ofAudio(call_aptr)
            if (call == null){
              logE("audio filter dec update, but call is null")
              return
            }
            call.audioFilterDecPointer = udp
            val srate = param.split(",")[3].toInt()
            val channel = param.split(",")[4].toInt()
            val fmt = Api.AudioFormat.fromInt(param.split(",")[5].toInt())!!
            call.audioParams = AudioParams(srate, channel, fmt)
            logD("audio filter for call ${call.callp.toString(16)} audio params=${call.audioParams}")
          }
        }
      }
    }
  }

  @JvmStatic
  fun handleVideo(db: ByteBuffer, len: Int, type: Int, stp: Long, timestamp: Long) {
    // Encoded frames are routed by decoder pointer. A frame whose pointer matches no call is
    // dropped after logging.
    val call = Call.ofDecoderPointer(stp)
    if (call == null){
      logE("invalid decoder pointer $stp")
      return
    }else{
      call.handleUndecodedVideoData(db, len, type, timestamp)
    }
  }

  fun bfcpStop(call: com.evvonia.cherrysip.baresip.Call) {
    // Delegates to the call, as bfcpStart below does.
    call.bfcpStop()
  }

  fun bfcpStart(call: com.evvonia.cherrysip.baresip.Call, view: TextureView,params: Map<String, String>) {
    call.bfcpStart(view, params)
  }

  fun audioAnswer(call: com.evvonia.cherrysip.baresip.Call,callParams:Map<String, String> = emptyMap()) {
    // Parameters replace any the call already has before it answers with audio.
    call.callParams = callParams.toMutableMap()
    call.audioAnswer()
  }

  fun videoAnswer(call: com.evvonia.cherrysip.baresip.Call,pv: TextureView?,
                  textureViews: List<TextureView>,
                  resolution:Size = Size(1920,1080),
                  staticBitmap: Bitmap? = null,
                  callParams:Map<String, String> = emptyMap()) {
    // Does the same video setup as callDial, but with direction 3, or 1 when the camera is off at
    // start. It then answers with flag 1.
    call.resolution = resolution
    call.callParams = callParams.toMutableMap()
    if (textureViews.size > 1) {
      call.setBfcpView(textureViews[1])
    }
    if (call.getCallParam("staticImgVideo").isNotBlank()) {
      call.staticBitmap = staticBitmap
      logD("video answer set static bitmap")
    }
    if (!call.cameraEnableOnStart) {
      call.setMediaDirection(3, 1)
    } else {
      call.setMediaDirection(3, 3)
    }

    call.vidcfg.apply {
      width = call.resolution.width
      height = call.resolution.height
      previewView = pv
      this.textureViews = textureViews
    }
    logD("video answer for call ${call.callp.toString(16)}: ${call.peerUri}")
    Api.ua_answer(call.ua.uap, call.callp, 1)
  }

  fun callReject(callp: Long) {
    // Marks the call rejected before hanging up with 486 "Rejected". "call closed" then does not
    // count it as missed.
    val call = com.evvonia.cherrysip.baresip.Call.ofCallp(callp)
    if (call == null) {
      logE("Call not found")
      return
    }
    val peerUri = call.peerUri
    logD("Aor ${call.ua.account.aor} rejected incoming call $callp from $peerUri")
    call.rejected = true
    Api.ua_hangup(call.ua.uap, callp, 486, "Rejected")
  }

  /**
   * @param buf the received buffer data
   * @param len the length of the buffer
   */
  @JvmStatic
  fun handleAudioFilterDec(
    buf: ByteBuffer,
    len: Int,
    stp: Long,
    timestamp: Long
  ) {
    // The pointer is looked up as an audio pointer. Mixed data for an unknown pointer is dropped
    // after logging.
    val call = Call.ofAudio(stp)
    if(call == null){
      logE("invalid audio filter decoder pointer $stp")
      return
    }
    call.handleAudioMixData(buf, len, timestamp)
  }

  fun onResume() {
    logD("mgr onResume")
    // Forwards the host's resume to every call in Call.calls().
    for (call in com.evvonia.cherrysip.baresip.Call.calls()) {
      logD("call ${call.callp.toString(16)} resume")
      call.onActivityResumed()
    }
  }

  fun onPause() {
    logD("mgr onPause")
    // Forwards the host's pause to every call in Call.calls().
    for (call in com.evvonia.cherrysip.baresip.Call.calls()) {
      logD("> call ${call.callp.toString(16)} pause")
      call.onActivityPaused()
    }
  }


}
