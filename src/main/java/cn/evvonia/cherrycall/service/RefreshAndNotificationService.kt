/*
 * Runs as a foreground service that keeps two coroutine loops alive for the app's process: one
 * renews the platform login tokens on a fixed interval, and one turns SIP call-state changes into
 * alerts. For an incoming call, the listener adds an entry to the shared notificationList flow
 * when the app is in the foreground, or posts a full-screen call-style notification when it is
 * not. Each end of a call removes both. onCreate must run before onStartCommand, because it sets
 * up the notification manager and registers the service in the companion's instance, which other
 * code reads.
 */
package cn.evvonia.cherrycall.service

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseResponse
import cn.evvonia.cherrycall.data.CherryCallException
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.data.WrapperBean
import cn.evvonia.cherrycall.jpush.MyReceiver
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.dial.CallStatus
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.ui.home.NotificationBean
import cn.evvonia.cherrycall.ui.home.NotificationType
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.utils.getBooleanInSp
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logE
import cn.evvonia.cherrycall.utils.logI
import cn.evvonia.cherrycall.utils.putInSp
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.SoundPlayUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class RefreshAndNotificationService: Service() {
    companion object {
        /**
         * Separate IDs let the persistent service notification and the call notification be shown
         * and cancelled independently.
         */
        const val NOTIFICATION_ID = 20001
        const val NOTIFICATION_ID_CALL = 20002
        /**
         * Set in onCreate and never cleared, so isServiceRunning reports true once onCreate has
         * run in this process.
         */
        lateinit var instance: RefreshAndNotificationService
            private set
        fun isServiceRunning(): Boolean = ::instance.isInitialized
        /**
         * Each change also stamps a new time. Because copy implies a data class, equality includes
         * time, so the StateFlow emits even when the list itself is unchanged. Example: a second
         * INCOMING from a number already listed keeps the same data but changes time, so
         * collectors are notified again.
         */
        private val _notificationList = MutableStateFlow(WrapperBean(mutableListOf<NotificationBean>(), System.currentTimeMillis()))
        val notificationList: StateFlow<WrapperBean<MutableList<NotificationBean>>> = _notificationList
    }

    internal lateinit var notificationManager: NotificationManager
    lateinit var notificationChannel : NotificationChannel
    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other. Both loops run on IO
     * threads, and onDestroy cancels them together.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Also serves as the marker that the loops have already been launched; see onStartCommand.
     */
    var tokenJob: Job? = null
    var listenJob: Job? = null
    var meetingStateCheck = true
    val REFRESH_CHANNEL_ID = "refresh_notification_channel"
    val NOTIFICATION_CALL_CHANNEL_ID = "notification_call_channel"
    fun queryAttendMeeting() {

    }

    fun fillEmptyList() {

    }

    fun clearAttendMeetingList() {

    }

    private fun fetchData() {
    }
    override fun onCreate() {
        super.onCreate()
        // Runs before onStartCommand, which needs notificationManager and this channel, since the
        // foreground notification is posted on REFRESH_CHANNEL_ID.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            REFRESH_CHANNEL_ID,
            "来电提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "用于接收来电和会议邀请的紧急提醒"
            enableLights(true)
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Creating a channel that already exists does not change its importance, so these settings
        // only take effect on the first install run.
        notificationManager.createNotificationChannel(channel)
        notificationChannel = channel
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must be called soon after the service is started in the foreground, so
        // the notification is built first.
        val notification = Notification.Builder(this, REFRESH_CHANNEL_ID)
            .setContentTitle("服务运行中")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        // From API 34, a foreground service must pass a type that matches the one declared for it.
        // Older versions use the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else
            startForeground(NOTIFICATION_ID, notification)

        // The call channel is created here, not in onCreate, so it is registered on every start.
        // Re-creating it with the same ID keeps the existing channel.
        val callChannel = NotificationChannel(
            NOTIFICATION_CALL_CHANNEL_ID,
            "来电通知渠道",
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(callChannel)
        "refresh and notification service start".logD()
        // A repeated start keeps the token loop and the call listener of the first one.
        if (tokenJob == null) {
            launchCheckPlatformLogin()
            launchListenEvent()
        }
        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent, which the code here never reads.
        return START_STICKY
    }

    private fun launchListenEvent() {
        // Collecting a StateFlow never completes, so this coroutine lives until the scope is
        // cancelled. The StateFlow replays its current value, so a call already ringing is handled
        // at once.
        listenJob = scope.launch {
            SipManager.callState.collect { state ->
                when (state.status) {
                    CallStatus.INCOMING -> {
                        // Falls back to the number when the party name is empty. Example:
                        // remoteParty "" and remoteNumber "8001" give displayName "8001", which
                        // also feeds incomingDesc.
                        val displayName = state.remoteParty.ifEmpty { state.remoteNumber }
                        val incomingDesc = "${displayName}正在呼叫"
                        // Meeting invitations take their video flag from the stored preference,
                        // defaulting to true, rather than from state.isVideoCall.
                        val bean = if (state.isMeetingCall) {
                            val content = "${state.inviter}邀请您入会"
                            NotificationBean(content, NotificationType.INVITE_MEETING, state.remoteNumber, displayName, state.moderator, "VIDEO_CODEC_VALUE".getBooleanInSp(true))
                        }else{
                            NotificationBean(incomingDesc, NotificationType.RECEIVE_CALL, state.remoteNumber, displayName, displayName,
                                state.isVideoCall, state.isLocalCall, state.callIp, state.fromNotification)
                        }
                        // The ringtone starts in both branches. It is stopped on ENDED or through
                        // removeOneNotification.
                        SoundPlayUtil.playIncomingMusic()

                        // Chooses between the in-app list and a system notification, because a
                        // system alert would duplicate what the foreground UI already shows.
                        if (isForegroundByActivityManager(this@RefreshAndNotificationService)) {
                            (bean.from + " - " + state.remoteNumber + "来电，应用前台运行").logI("")
                            // At most one entry per caller number; a repeat INCOMING for the same
                            // number only bumps the timestamp. Each change makes a new list, in
                            // one atomic update: the banner reads the list on the main thread,
                            // where its buttons remove entries too.
                            _notificationList.update {
                                it.copy(data = if (it.data.any { n -> n.number == bean.number }) it.data else (it.data + bean).toMutableList(),
                                    time = System.currentTimeMillis())
                            }

                        } else {
                            (bean.from + " - " + state.remoteNumber + "来电，应用后台运行").logI("")
                            // Tapping the notification, or the system's full-screen launch, opens
                            // HomeActivity rather than the call screen. Answering goes through a
                            // separate intent.
                            val fullScreenPendingIntent =
                                PendingIntent.getActivity(
                                    this@RefreshAndNotificationService,
                                    20004,
                                    Intent(this@RefreshAndNotificationService, HomeActivity::class.java),
                                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                )
                            // CallStyle needs a Person for the caller. The descriptive text, not
                            // just the name, is shown as that person.
                            val caller = Person.Builder()
                                .setName(incomingDesc)
                                .setImportant(true)
                                .build()
                            // 构建通知
                            val notification = NotificationCompat.Builder(
                                this@RefreshAndNotificationService,
                                NOTIFICATION_CALL_CHANNEL_ID
                            )
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_CALL)
                                .setAutoCancel(true)
                                .setOngoing(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setLargeIcon(
                                    Icon.createWithResource(this@RefreshAndNotificationService, R.mipmap.ic_launcher)
                                )
                                // 关键：全屏 Intent
                                .setFullScreenIntent(fullScreenPendingIntent, true)
                                .setContentIntent(fullScreenPendingIntent)
                                .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                                    caller,
                                    createHangupIntent(this@RefreshAndNotificationService),
                                    createAnswerIntentByActivity(this@RefreshAndNotificationService, bean)
                                ))
                                .addPerson(caller)
                                .build()
                            // 显示通知
                            if (ActivityCompat.checkSelfPermission(
                                    this@RefreshAndNotificationService,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // Toast needs a thread with a Looper. The collector runs on an IO
                                // thread, so it switches to Main.
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(this@RefreshAndNotificationService, "请开启通知权限", Toast.LENGTH_SHORT).show()
                                }
                                // Skips only this emission. The collector keeps running and
                                // handles the next call state.
                                return@collect
                            }
                            // Reusing a single ID means a newer incoming call replaces the
                            // previous call notification instead of stacking.
                            notificationManager.notify(NOTIFICATION_ID_CALL, notification)
                        }
                    }
                    // ENDED arrives for any call end, whether or not an entry or notification
                    // exists. Both the cancel and the removal are harmless when nothing matches.
                    CallStatus.ENDED -> {
                        // Every call end clears the call notification and the list entry.
                        NotificationManagerCompat.from(this@RefreshAndNotificationService)
                            .cancel(NOTIFICATION_ID_CALL)
                        // Lowered around the list removal and raised again afterward, the same
                        // pattern removeOneNotification follows.
                        meetingStateCheck = false
                        // Entries are matched by number, as when added.
                        val index = _notificationList.value.data.indexOfFirst {
                            it.number == state.remoteNumber
                        }
                        // Stops the ringtone even when no entry matched, for example when the call
                        // was only shown as a system notification.
                        SoundPlayUtil.stopMusic()
                        // Skipping the update when nothing matches avoids a new time stamp, and so
                        // avoids a pointless emission to the banner.
                        if (index != -1) {
                            // A new list, so the one the banner shows never changes under it
                            _notificationList.update { it.copy(data = it.data.filter { n -> n.number != state.remoteNumber }.toMutableList(), time = System.currentTimeMillis()) }
                        }
                        meetingStateCheck = true
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Counts only the process whose name equals the package name, with importance exactly
     * IMPORTANCE_FOREGROUND. A process kept up only by this foreground service reports a lower
     * importance, so it returns false.
     */
    fun isForegroundByActivityManager(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as background, which leads to the system notification.
        val procs = am.runningAppProcesses ?: return false
        val pkg = context.packageName
        for (p in procs) {
            if (p.processName == pkg &&
                p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

    /**
     * On API 31 and later, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
     * there. Request code 1 keeps this intent distinct from the answer intents.
     */
    fun createHangupIntent(context: Context): PendingIntent {
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val hangupIntent = Intent(context, MyReceiver::class.java).apply {
            action = "ACTION_HANGUP"
        }
        return PendingIntent.getBroadcast(
            context, 1, hangupIntent, flag
        )
    }
    private fun createAnswerIntent(context: Context, bean: NotificationBean): PendingIntent {
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val answerIntent = Intent(context, MyReceiver::class.java).apply {
            putExtra("remoteNumber", bean.number)
            putExtra("remoteName", bean.from)
            putExtra("isVideoCall", bean.isVideoCall)
            putExtra("fromJPush", bean.fromJPush)
            action = "ACTION_ANSWER"
        }
        return PendingIntent.getBroadcast(
            context, 2, answerIntent, flag
        )
    }
    /**
     * Opens CallActivity directly to answer, passing the caller data from the bean. Request code 3
     * keeps FLAG_UPDATE_CURRENT from overwriting the extras of the other PendingIntents.
     */
    fun createAnswerIntentByActivity(context: Context, bean: NotificationBean): PendingIntent {
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val answerIntent = Intent(context, CallActivity::class.java).apply {
            putExtra("isAnswer", true)

            putExtra("fromPushCall", bean.fromJPush)
            putExtra("remoteNumber", bean.number)
            putExtra("remoteName", bean.from)
            putExtra("isVideoCall", bean.isVideoCall)

            // NEW_TASK is needed because the launch comes from outside an activity. CLEAR_TOP
            // reuses a CallActivity instance already in the task instead of stacking a second one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(context, 3, answerIntent, flag)
    }
    /**
     * Does nothing when either credential is missing. On success, it stores the returned token
     * only if it is non-null. Failures are printed and not rethrown, because safeApiSpecialExecute
     * has already caught them.
     */
    suspend fun refreshVertoToken(login: String, pwd: String) {
        if (login.isEmpty() || pwd.isEmpty()) return
        val result = safeApiSpecialExecute {
            CherryCallRetrofitClient.service.getAccessToken(
                hashMapOf("login" to login, "password" to pwd)
            )
        }
        if (result.isSuccess)
            result.getOrNull()?.token?.let { it.putInSp("PLATFORM_USER_VERTO_TOKEN") }
        result.exceptionOrNull()?.printStackTrace()
    }

    private fun launchCheckPlatformLogin() {
        // Runs a refresh immediately, then waits 59 minutes, bumps SipManager.refreshInfo, and
        // repeats. Example: started at minute 0, it refreshes at 0, bumps and refreshes at 59,
        // bumps and refreshes at 118, and so on.
        tokenJob = scope.launch {
            while (true) {
                // With no stored refresh token, the request is skipped, but the wait and the
                // refreshInfo bump still happen.
                if ("PLATFORM_REFRESH_TOKEN".getStringInSp().isNotBlank()) {
                    try {
                        val response = CherryCallRetrofitClient.service.refreshAccessToken(
                            hashMapOf("refresh_token" to "PLATFORM_REFRESH_TOKEN".getStringInSp()))

                        // Only non-null values overwrite the stored tokens. A missing expiry is
                        // stored as 0.
                        response.token?.let { it.putInSp("PLATFORM_USER_TOKEN") }
                        response.refresh_token?.let { it.putInSp("PLATFORM_REFRESH_TOKEN") }
                        (response.expires ?: 0L).putInSp("PLATFORM_TOKEN_EXPIRES")
                        //verto token update
                        refreshVertoToken("PLATFORM_ACCOUNT_LOGIN".getStringInSp(),
                            "PLATFORM_ACCOUNT_PASSWORD".getStringInSp())
                    }  catch (ex: HttpException) {
                        "refresh token rejected -> ${ex.code()}".logE()
                        // 4xx 时通知 token 失效
                        if (ex.code() in 400..499) {
                            // Only 4xx responses signal a lost login. Server errors and network
                            // failures are just logged, and the loop retries on the next cycle.
                            SettingsUtil.unauthorizedEvent.tryEmit(Unit)
                        }
                    } catch (e: Exception) {
                        "refresh token error -> ${e.message}".logE()
                    }
                }
                // 固定延迟 59 分钟
                kotlinx.coroutines.delay(59 * 60 * 1000L)
                // Increments only after the wait, so the first bump comes one interval after the
                // start, not with the first refresh.
                SipManager.refreshInfo.value += 1
            }
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onDestroy() {
        // Cancels both tokenJob and listenJob. If a refresh request was in flight, the broad
        // Exception catch logs the cancellation, but the following delay throws again, so the loop
        // still ends.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Performs the same list removal as ENDED without cancelling the system call notification, and
     * also stops the ringtone. The index check prevents an emission when the number is absent.
     */
    fun removeOneNotification(number: String) {
        meetingStateCheck = false
        SoundPlayUtil.stopMusic()
        val index = _notificationList.value.data.indexOfFirst {
            it.number == number
        }
        if (index != -1) {
            _notificationList.update { it.copy(data = it.data.filter { n -> n.number != number }.toMutableList(), time = System.currentTimeMillis()) }
        }
        meetingStateCheck = true
    }

    /**
     * Wraps any Exception thrown by the call into a failed Result, so callers check isSuccess
     * instead of catching.
     */
    private suspend fun <T> safeApiSpecialExecute(apiCall: suspend () -> T): Result<T>
    = try {
        Result.success(apiCall())
    } catch (e: Exception) {
        Result.failure(e)
    }

    private suspend fun <T> safeApiExecute(apiCall: suspend () -> BaseResponse<T>): Result<T>
    = try {
            val response = apiCall()
            // Only code 200 succeeds; a 401 failure is marked tokenExpired.
            if (response.fetchCode() == 200) {
                Result.success(response.fetchData() as T)
            } else {
                Result.failure(
                    CherryCallException(
                        errorCode = response.fetchCode(),
                        errorMsg = response.fetchMsg(),
                        tokenExpired = response.fetchCode() == 401
                    )
                )
            }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
