/*
 * Drives the push path end to end after a real login. The JPush registration id must first be
 * saved and match the stored push token. A notification whose extras carry a call payload then
 * goes to PushMessageReceiver, which must register the destination extension's SIP agent, show the
 * incoming-call banner and log an inbound history row. Rejecting from the banner returns
 * SipManager to idle, and opening the notification starts HomeActivity with the push flag and the
 * unchanged extras.
 */
package cn.evvonia.cherrycall.jpush

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Process
import androidx.compose.ui.test.*
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.testing.AppTest
import cn.evvonia.cherrycall.testing.startNotificationService
import cn.evvonia.cherrycall.testing.SipFarEnd
import cn.evvonia.cherrycall.testing.SipFarEnd.await
import cn.evvonia.cherrycall.testing.SipFarEnd.until
import cn.evvonia.cherrycall.ui.dial.CallStatus
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JPush (the stand-in in stubs/libs) handing the app its registration and an incoming-call push, bob (1002) logged in. */
@RunWith(RobolectricTestRunner::class)
class PushMessageReceiverTest : AppTest() {
    @Test
    fun theRegistrationRegistersTheDeviceAndACallPushRegistersTheExtensionAndShowsTheCall() {
        SipFarEnd.start()
        logIn("bob", "bob-pass")
        JPushInterface.init(app) // as the consent does
        // the id is kept per install, so a login earlier in this JVM may have registered it already
        val pushId = await("the token saved and the device registered on the server") {
            "PUSH_ID".getStringInSp().takeIf { it.isNotEmpty() && "PUSH_TOKEN".getStringInSp() == JPushInterface.getRegistrationID(app) }
        }
        // The push id the server assigned is numeric and positive.
        assertTrue(pushId.toInt() > 0)

        // Marks the app's process as foreground in the shadow ActivityManager, the state in which
        // the in-app banner is expected, and grants notification permission before the service
        // starts.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND }))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        startNotificationService()
        open(HomeActivity::class.java)
        // Rows with a higher id than this are the ones the pushed call creates.
        val last = lastRowId()
        // dest_number 1002 is the logged-in extension; cid_name and cid_number describe the caller
        // that the banner and call state must show.
        val extras = """{"payload":{"aps":{"callback_key":"k-1","cid_name":"Alice","cid_number":"1001","type":"audio","dest_number":"1002"}}}"""
        val push = NotificationMessage().apply { notificationId = 7; notificationExtras = extras }
        PushMessageReceiver().onNotifyMessageArrived(app, push)
        val state = await("the call from the push") { SipManager.callState.value.takeIf { it.status == CallStatus.INCOMING } }
        // The remote number comes from cid_number, and the call state is flagged as having come
        // from a notification.
        assertEquals("1001" to true, state.remoteNumber to state.fromNotification)
        // The push alone leads to an agent for 1002 on the local registrar address.
        assertTrue(SipManager.sipUAList.any { it.account.aor == "sip:1002@127.0.0.1" })
        shown(hasText("Alice正在呼叫"))
        // Exactly one new row, inbound, with the caller's number.
        assertEquals(listOf("1001" to false), newRows(last).map { it.remoteNumber to it.isOutBound })
        // the banner's reject, left of its answer
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Alice正在呼叫")))[0].performClick()
        until("idle again") { SipManager.callState.value.status == CallStatus.IDLE }
        assertEquals(0, compose.onAllNodes(hasText("Alice正在呼叫")).fetchSemanticsNodes().size)

        // Opening the notification starts HomeActivity with FROM_PUSH set and the raw extras
        // string passed through unchanged.
        PushMessageReceiver().onNotifyMessageOpened(app, push)
        val home = started(HomeActivity::class.java)!!
        assertTrue(home.getBooleanExtra("FROM_PUSH", false))
        assertEquals(extras, home.getStringExtra("PUSH_EXTRAS"))
    }
}
