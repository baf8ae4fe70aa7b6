/*
 * Handles the answer and hang-up buttons of the incoming-call notification. Every broadcast first
 * stops the ringtone. Both actions then cancel the call notification. Answering opens CallActivity
 * with the caller's number, name and video flag copied from this intent, while hanging up ends the
 * call through SipManager.
 */
package cn.evvonia.cherrycall.jpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import cn.evvonia.cherrycall.service.RefreshAndNotificationService
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.utils.logE
import cn.evvonia.cherrycall.utils.logI
import cn.evvonia.cherrycall.utils.SoundPlayUtil

class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        "onReceiver ${intent.action}".logE("cherrycall-ayden-PushMessageReceive")
        // Runs before the action is checked, so even an unrecognised action silences the ringtone.
        SoundPlayUtil.stopMusic()
        when (intent.action) {
            "ACTION_ANSWER" -> {
                NotificationManagerCompat.from(context).cancel(RefreshAndNotificationService.NOTIFICATION_ID_CALL)
                "点击了接听 号码->${intent.getStringExtra("remoteNumber")} fromJPush->${intent.getBooleanExtra(
                    "fromJPush",
                    false
                )}".logI()
                // The intent is built only for a non-null number. Because also returns that
                // number, the toast after the Elvis operator shows only when the extra is missing.
                intent.getStringExtra("remoteNumber")?.also {
                    Intent(
                        context, CallActivity::class.java
                    ).apply {
                        putExtra("isAnswer", true)
                        putExtra("fromPushCall", intent.getBooleanExtra("fromJPush", false))
                        putExtra("remoteNumber", it)
                        putExtra(
                            "remoteName",
                            intent.getStringExtra("remoteName") ?: ""
                        )
                        putExtra("isVideoCall", intent.getBooleanExtra("isVideoCall", false))
                        // NEW_TASK is needed because a receiver's context is not an activity;
                        // CLEAR_TOP removes any activities above an existing CallActivity.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }.also {
                        // A failed launch is only printed, and the notification stays cancelled.
                        try {
                            context.startActivity(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } ?: Toast.makeText(context, "号码为空", Toast.LENGTH_SHORT).show()
            }

            "ACTION_HANGUP" -> {
                NotificationManagerCompat.from(context).cancel(RefreshAndNotificationService.NOTIFICATION_ID_CALL)
                SipManager.endCall(reject = true)
            }
        }
    }


}
