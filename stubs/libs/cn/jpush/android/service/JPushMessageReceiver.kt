// Stand-in for JPush's JPushMessageReceiver (cn.jiguang.sdk:jpush): the callbacks the app overrides,
// called by the JPushInterface stand-in.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
    // The stand-in delivers no broadcasts of its own.
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onMessage(context: Context, customMessage: CustomMessage) {}
    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}
    open fun onMultiActionClicked(context: Context, intent: Intent) {}
    open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {}
    open fun onNotifyMessageDismiss(context: Context, message: NotificationMessage) {}
    open fun onRegister(context: Context, registrationId: String) {}
    open fun onConnected(context: Context, isConnected: Boolean) {}
    open fun onCommandResult(context: Context, cmdMessage: CmdMessage) {}
    open fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {}
    open fun onNotificationSettingsCheck(context: Context, isOn: Boolean, source: Int) {}
}
