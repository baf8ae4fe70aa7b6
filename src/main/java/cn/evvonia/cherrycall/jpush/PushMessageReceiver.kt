/*
 * Receives JPush SDK callbacks, acts on a few of them and logs the rest. A tapped notification
 * opens HomeActivity with the notification extras. A notification that arrives while the process
 * is foreground or visible is cancelled, and its extras JSON goes to handlePushPayload. For a
 * complete call payload, that method registers by extension through SipManager and shows an in-app
 * incoming call. A new registration ID is saved to preferences before a device registration call.
 */
package cn.evvonia.cherrycall.jpush

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.utils.logE
import cn.evvonia.cherrycall.utils.logI
import cn.evvonia.cherrycall.utils.putInSp
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.SoundPlayUtil
import org.json.JSONObject

/**
 * 自定义 JPush Receiver
 */
class PushMessageReceiver : JPushMessageReceiver() {
    companion object {
        private const val TAG = "cherrycall-ayden-PushMessageReceiver"
    }

    override fun onMessage(context: Context, customMessage: CustomMessage) {
        "[onMessage] $customMessage".logE(TAG)
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        "[onNotifyMessageOpened] $message".logE(TAG)
        
        // 防御性编程：确保推送不会导致应用崩溃
        try {
            // 当用户点击通知时，启动主页
            val intent = Intent(context, HomeActivity::class.java).apply {
                // NEW_TASK is required when starting an activity from a receiver context;
                // CLEAR_TOP brings an existing HomeActivity forward with the activities above it
                // removed.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // 添加特殊标记，帮助应用识别这是从推送启动的
                putExtra("FROM_PUSH", true)
                // The raw extras string, possibly null, is forwarded as is for HomeActivity to
                // interpret.
                putExtra("PUSH_EXTRAS", message.notificationExtras)
            }
            context.startActivity(intent)
        } catch (e: Throwable) {
            // 捕获所有异常，防止推送导致应用崩溃
            "启动主页失败: ${e.message}".logE(TAG)
        }
    }

    override fun onMultiActionClicked(context: Context, intent: Intent) {
        "[onMultiActionClicked] 用户点击了通知栏按钮".logE(TAG)
        // The tapped button's extra is read from this key; if it is absent, the callback only logs
        // and returns.
        val nActionExtra = intent.extras!!.getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA")

        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null")
            return
        }
        if (nActionExtra == "my_extra1") {
            "[onMultiActionClicked] 用户点击通知栏按钮一".logE(TAG)
        } else {
            "[onMultiActionClicked] 用户点击通知栏按钮未定义".logE(TAG)
        }
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        "[onNotifyMessageArrived] $message".logE(TAG)
        // Plays for every arriving notification, before the foreground check.
        SoundPlayUtil.playIncomingMusic()
        val isForeground = isAppInForeground()
        // 对于前台应用，消除可能存在的通知
        if (isForeground) {
            // Only when the app is foreground or visible is the system notification cancelled and
            // the payload handled here. In the background the notification stays and nothing
            // further runs.
            try {
                // 获取通知管理器
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notificationId = message.notificationId
                // 消除通知
                notificationManager.cancel(notificationId)
                "[onNotifyMessageArrived] 成功消除通知, ID: $notificationId".logI(TAG)
                // Runs after the cancel, so a throw from cancel skips payload handling entirely.
                this.handlePushPayload("onNotifyMessageArrived",message.notificationExtras)
            } catch (e: Exception) {
                "消除通知失败: ${e.message}".logE(TAG)
            }
        }
    }

    override fun onNotifyMessageDismiss(context: Context, message: NotificationMessage) {
        "[onNotifyMessageDismiss] $message".logE(TAG)
    }

    override fun onRegister(context: Context, registrationId: String) {
        "[onRegister] $registrationId".logE(TAG)

        registrationId.putInSp("PUSH_TOKEN")
        // 存下来推送token
        SettingsUtil.registerDeviceToXSwitch()
    }

    override fun onConnected(context: Context, isConnected: Boolean) {
        "[onConnected] $isConnected".logE(TAG)
    }

    override fun onCommandResult(context: Context, cmdMessage: CmdMessage) {
        "[onCommandResult] $cmdMessage".logE(TAG)
    }

    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage)
    }

    override fun onNotificationSettingsCheck(context: Context, isOn: Boolean, source: Int) {
        super.onNotificationSettingsCheck(context, isOn, source)
        "[onNotificationSettingsCheck] isOn:$isOn,source:$source".logE(TAG)
    }

    private fun handlePushPayload(from: String, extraStr: String?) {
        "from $from,  handlePushPayload notification $extraStr".logI()
        // Null or empty extras are ignored silently.
        if (extraStr.isNullOrEmpty()) return

        try {
            val root = JSONObject(extraStr)
            // Accepts nested or flat layouts. For {"payload":{"aps":{...}}} both lookups descend,
            // while a flat {"cid_number":"100",...} falls back to root twice and the keys are read
            // from it directly.
            val payload = root.optJSONObject("payload") ?: root
            val aps = payload.optJSONObject("aps") ?: payload

            // optString yields an empty string for a missing key, which the check below treats as
            // absent.
            val uniqueId = aps.optString("callback_key")
            val cidName = aps.optString("cid_name")
            val cidNumber = aps.optString("cid_number")
            val callType = aps.optString("type")
            val destNumber = aps.optString("dest_number")

            // callback_key, cid_name, cid_number and type must all be non-empty. dest_number is
            // not checked, so an empty extension can still be passed on, and type is used only for
            // the video flag in the log.
            if (uniqueId.isNotEmpty() && cidName.isNotEmpty() && cidNumber.isNotEmpty() && callType.isNotEmpty()) {
                "showIncomingCall from=$cidName number=$cidNumber channel=$uniqueId hasVideo=${callType.lowercase().contains("video")} isBackground=${!isAppInForeground()}"
                    .logI()
                // The incoming-call UI and ringtone run inside the lambda handed to
                // registerByExtn, not directly here.
                SipManager.registerByExtn(destNumber) {
                    SipManager.showIncomingCallFromNotification(
                        remoteName = cidName,
                        remoteNumber = cidNumber,
                        channel = uniqueId
                    )

                    // This is a second playback request, since onNotifyMessageArrived already
                    // started the ringtone.
                    SoundPlayUtil.playIncomingMusic()
                }
            }

        } catch (e: Exception) {
            "Incoming payload 解析失败: ${e.message}".logE(TAG)
        }
    }

    private fun isAppInForeground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // Fills the object with the calling process's own state, so no Context is needed; VISIBLE
        // counts as foreground too.
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

}
