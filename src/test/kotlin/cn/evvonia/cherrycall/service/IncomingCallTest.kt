/*
 * Runs incoming SIP calls from baresip to the app's registered 1001 agent and follows them through
 * the ringtone, the UI or the call notification, and the call-history rows. setUp registers the
 * agent, grants the call permissions, marks the guest login as done, makes the ringtone playable
 * under ShadowMediaPlayer and starts the notification service. Each test then sets the process
 * importance, dials from baresip and watches the outcome. Offsets into baresip's output (`mark`)
 * let awaitOut match only the lines printed after a given command.
 */
package cn.evvonia.cherrycall.service

import android.Manifest.permission.*
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.media.MediaPlayer
import android.os.Process
import androidx.compose.ui.test.*
import cn.evvonia.cherrycall.jpush.PushMessageReceiver
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.testing.AppTest
import cn.evvonia.cherrycall.testing.startNotificationService
import cn.evvonia.cherrycall.testing.SipFarEnd
import cn.evvonia.cherrycall.testing.SipFarEnd.await
import cn.evvonia.cherrycall.testing.SipFarEnd.awaitOut
import cn.evvonia.cherrycall.testing.SipFarEnd.baresip
import cn.evvonia.cherrycall.testing.SipFarEnd.until
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.utils.SoundPlayUtil
import cn.evvonia.cherrycall.utils.putInSp
import cn.jpush.android.api.NotificationMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Calls from baresip (1002) to the app's 1001: ringtone, banner or call notification, answer, reject, missed. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest : AppTest() {
    /**
     * Set by the ShadowMediaPlayer create listener when SoundPlayUtil makes its player; reading it
     * before then throws.
     */
    private lateinit var ringtone: MediaPlayer
    /**
     * A getter, so every use fetches the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        SipFarEnd.appUa()
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA, BLUETOOTH_CONNECT, POST_NOTIFICATIONS)
        putInSp(true, "HAD_LOGIN_GUEST")
        // The ringtone is loaded from a file descriptor: this transform gives that source a name,
        // and the provider gives every source 1000 ms of duration and no preparation delay, so the
        // shadow player can prepare and play it.
        DataSource.setFileDescriptorTransform { _, offset -> "ringtone@$offset" }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The listener is installed before SoundPlayUtil.init so that it captures the player init
        // creates.
        ShadowMediaPlayer.setCreateListener { player, _ -> ringtone = player }
        SoundPlayUtil.init(app) // as CherryCallApplication.startProcess, with a ringtone Robolectric can play
        startNotificationService()
    }

    /**
     * Foreground importance is the case that leads to the in-app banner, and cached importance to
     * the call notification, as the tests below expect.
     */
    private fun inForeground(yes: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
        listOf(RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
            importance = if (yes) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED }))

    private fun ringing() = until("the ringtone") { ringtone.isPlaying }
    private fun silent() = until("the ringtone stopped") { !ringtone.isPlaying }
    /**
     * Null while no notification is posted under the call notification id, which is what the
     * "cleared" waits poll for.
     */
    private fun callNotification() = notifications.getNotification(RefreshAndNotificationService.NOTIFICATION_ID_CALL)

    @Test
    fun inTheForegroundTheBannerAnswersTheCallOnTheCallScreen() {
        inForeground(true)
        val last = lastRowId()
        open(HomeActivity::class.java)
        // The output length is taken before dialing so that awaitOut ignores any "Call
        // established" from earlier calls.
        val mark = baresip.out.length
        baresip.send("/dial sip:1001@${SipFarEnd.DOMAIN}")
        shown(hasText("1002正在呼叫"))
        ringing()
        // The banner's answer button, found by its content description.
        clickDesc("接听")
        // Robolectric only records the started intent; the test checks isAnswer and then launches
        // CallActivity itself from that intent.
        val intent = await("the call screen") { started(CallActivity::class.java) }
        assertTrue(intent.getBooleanExtra("isAnswer", false))
        val call = open<CallActivity>(intent)
        awaitOut(baresip, "Call established", mark)
        // Once the call is established, the ringtone must have stopped.
        silent()
        // The call timer shows at least one second, so the call is live on the screen.
        shown(hasText("00:00:01"))
        baresip.send("/hangup")
        shown(hasText("Call ended: the other party hung up"))
        // After the far-end hangup the call screen must finish by itself.
        finishing(call)
        // Waits until the single new row reaches state 2, the value an answered and completed call
        // ends with here.
        val row = await("a completed row") { newRows(last).singleOrNull()?.takeIf { it.callState == 2 } }
        assertFalse(row.isOutBound)
        assertNotNull(row.answerTime)
        assertEquals(0, compose.onAllNodes(hasText("1002正在呼叫")).fetchSemanticsNodes().size)
    }

    @Test
    fun aPushAnnouncedCallsBannerGoesWhenTheCallerGivesUp() {
        inForeground(true)
        // Deletes every platform (fromUser) SIP account and reloads SipManager's list, so only the
        // non-platform accounts such as 1001 remain when the push arrives.
        runBlocking { db.sipAccountDao().run { getAllAccount().filter { it.fromUser }.forEach { delete(it) } }; SipManager.fillSipList() }
        open(HomeActivity::class.java)
        // The push names the caller Bob; the call itself comes from 1002 with no display name.
        val extras = """{"payload":{"aps":{"callback_key":"k-2","cid_name":"Bob","cid_number":"1002","type":"audio","dest_number":"1001"}}}"""
        PushMessageReceiver().onNotifyMessageArrived(app, NotificationMessage().apply { notificationId = 8; notificationExtras = extras })
        shown(hasText("Bob正在呼叫"))
        baresip.send("/dial sip:1001@${SipFarEnd.DOMAIN}")
        // The banner appeared from the push alone; this waits until the real SIP call from 1002
        // reaches the app.
        await("the call") { SipManager.callState.value.takeIf { it.remoteParty == "1002" } }
        baresip.send("/hangup")
        // Hanging up before an answer must also remove the banner the push created.
        until("the banner gone") { compose.onAllNodes(hasText("Bob正在呼叫")).fetchSemanticsNodes().isEmpty() }
        silent()
    }

    @Test
    fun inTheBackgroundTheCallNotificationClearsWhenTheCallerGivesUpAndItsHangUpRejectsEachRowWithItsMedia() {
        inForeground(false)
        var last = lastRowId()
        var mark = baresip.out.length
        baresip.send("/insmod avcodec") // a video call: baresip offers video while its modules are loaded
        baresip.send("/insmod fakevideo")
        baresip.send("/dial sip:1001@${SipFarEnd.DOMAIN}")
        // In the background no banner is shown; the call arrives as the call notification instead.
        await("the call notification") { callNotification() }
        ringing()
        baresip.send("/hangup") // gives up before an answer
        // Unloading the video modules makes the second dial an audio call, which the second row
        // asserts.
        listOf("fakevideo", "avcodec").forEach { baresip.send("/rmmod $it") }
        until("the notification cleared") { callNotification() == null }
        silent()
        // A row whose endTime is later than its startTime has been closed.
        val missed = await("a missed row") { newRows(last).singleOrNull()?.takeIf { it.endTime > it.startTime } }
        // The abandoned call stays at state 0 (never answered) and is recorded as video, because
        // baresip offered video.
        assertEquals(0 to true, missed.callState to missed.isVideoCall)

        last = lastRowId()
        mark = baresip.out.length
        baresip.send("/dial sip:1001@${SipFarEnd.DOMAIN}")
        val n = await("the call notification") { callNotification() }
        ringing()
        n.actions.first { it.actionIntent.isBroadcast }.actionIntent.send() // its hang-up (MyReceiver)
        // The notification's hang-up must reach baresip as a SIP 486 (Busy Here) response.
        awaitOut(baresip, "486", mark)
        until("the notification cleared") { callNotification() == null }
        silent()
        val rejected = await("a rejected row") { newRows(last).singleOrNull()?.takeIf { it.endTime > it.startTime } }
        // A rejected call also stays at state 0, and it is audio only since the modules were
        // unloaded.
        assertEquals(0 to false, rejected.callState to rejected.isVideoCall)
    }
}
