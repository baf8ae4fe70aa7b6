/*
 * Covers outgoing calls from Home's dial pad and from the call screen, with baresip at 1002
 * answering through SipFarEnd. Before each call the tests note the length of baresip's output and
 * wait only for lines after that mark, so output from earlier calls cannot satisfy them.
 * Call-history checks compare against lastRowId() taken before the call. Intents the app starts
 * are read back with started and launched by hand.
 */
package cn.evvonia.cherrycall.ui.dial

import android.Manifest.permission.*
import android.content.Intent
import android.os.Build
import androidx.compose.ui.test.*
import androidx.compose.ui.text.TextRange
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.testing.AppTest
import cn.evvonia.cherrycall.testing.afterUnauthorized
import cn.evvonia.cherrycall.testing.SipFarEnd
import cn.evvonia.cherrycall.testing.SipFarEnd.await
import cn.evvonia.cherrycall.testing.SipFarEnd.baresip
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.ui.login.LoginActivity
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.utils.getCameraPermissionArray
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.putInSp
import com.evvonia.cherrysip.managers.CSAudioManager
import com.evvonia.cherrysip.managers.CherrySipManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Calls from the dial pad on Home and the call screen, to baresip (1002) through the test registrar. */
@RunWith(RobolectricTestRunner::class)
class DialCallTest : AppTest() {
    private val accounts get() = db.sipAccountDao()

    /**
     * The CallActivity intent the app has started, or null when none was started.
     */
    private fun startedCall() = started(CallActivity::class.java)

    @Test
    fun anAnsweredAudioCallRunsItsTimerSendsDigitsMutesAndHangsUpIntoAHistoryRow() {
        val ua = SipFarEnd.appUa()
        // Keeps only accounts on SipFarEnd.DOMAIN, so the dial pad has no other extension to
        // offer. The guest flag and granted permissions then let it pass its checks.
        runBlocking { accounts.getAllAccount().filter { it.domain != SipFarEnd.DOMAIN }.forEach { accounts.delete(it) } }
        putInSp(true, "HAD_LOGIN_GUEST")
        shadowOf(app).grantPermissions(RECORD_AUDIO, BLUETOOTH_CONNECT, POST_NOTIFICATIONS)
        val last = lastRowId()
        val home = open(HomeActivity::class.java)
        // Types 10029, then deletes one digit to leave 1002. The pad keeps its text under
        // LAST_DIAL_CONTENT.
        listOf("1", "0", "0", "2", "9").forEach { click(it) }
        clickDesc("Delete")
        compose.onNodeWithText("1002").assertExists()
        assertEquals("1002", "LAST_DIAL_CONTENT".getStringInSp())
        clickDesc("Audio call")
        val intent = await("CallActivity started") { startedCall() }
        assertEquals("1002", intent.getStringExtra("remoteNumber"))
        assertSame(ua, SipManager.currentUa)
        // Once the call is started, the pad empties and so does the saved text.
        await("the pad emptied") { compose.waitForIdle(); "LAST_DIAL_CONTENT".getStringInSp().takeIf { it.isEmpty() } }
        home.close()

        val mark = baresip.out.length
        val call = open<CallActivity>(intent)
        SipFarEnd.awaitOut(baresip, "Incoming call from", mark)
        // baresip answers. The timer reaching 00:00:01 shows that the answered call is counting.
        baresip.send("/accept")
        shown(hasText("00:00:01"))
        compose.onNodeWithText("1002").assertExists()
        // unlabelled picks controls by position among those without text: 1 toggles the keypad and
        // 0 hangs up.
        unlabelled(1).performClick() // the keypad
        click("5")
        SipFarEnd.awaitOut(baresip, "received DTMF: '5'", mark)
        unlabelled(1).performClick() // closes it
        click("Mute")
        // Mute and Speaker are checked on the SIP call and on the audio manager, not on screen.
        assertTrue(CherrySipManager.calls.single().isAudioMuted())
        click("Speaker")
        assertTrue(CSAudioManager.audioManager.isSpeakerphoneOn)
        unlabelled(0).performClick() // hang up
        SipFarEnd.awaitOut(baresip, "session closed", mark)
        finishing(call)

        // Retries until exactly one new row exists and it is in state 2.
        val row = await("a completed row") { newRows(last).singleOrNull()?.takeIf { it.callState == 2 } }
        assertTrue(row.isOutBound)
        assertEquals("1002" to "1001", row.remoteNumber to row.localAccountExtn)
        // The answer falls between start and end, with at least the one second the timer showed
        // between answer and end.
        assertTrue(row.startTime <= row.answerTime!! && row.answerTime!! + 1000 <= row.endTime)
    }

    @Test
    fun aCallFromThePlatformLoginsOwnAccountReachesTheFarEnd() {
        SipFarEnd.start()
        logIn("alice", "alice-pass")
        // Deletes every account whose fromUser is false and reloads SipManager's list. The call
        // below is expected to go out as 1001 at 127.0.0.1.
        runBlocking { accounts.getAllAccount().filter { !it.fromUser }.forEach { accounts.delete(it) }; SipManager.fillSipList() }
        shadowOf(app).grantPermissions(RECORD_AUDIO, BLUETOOTH_CONNECT)
        val home = open(HomeActivity::class.java)
        listOf("1", "0", "0", "2").forEach { click(it) }
        clickDesc("Audio call")
        val intent = await("CallActivity started") { startedCall() }
        assertEquals("sip:1001@127.0.0.1", SipManager.currentUa?.account?.aor)
        home.close()
        val mark = baresip.out.length
        val call = open<CallActivity>(intent)
        SipFarEnd.awaitOut(baresip, "Incoming call from", mark)
        // baresip hangs up without answering, and the call screen must finish.
        baresip.send("/hangup")
        finishing(call)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theDialPadChecksLoginPermissionNumberAndAccountBeforeCalling() {
        // No accounts at all, plus two history rows a minute apart. The pad must prefill the newer
        // one, 2002.
        runBlocking { accounts.getAllAccount().forEach { accounts.delete(it) } }
        val now = System.currentTimeMillis()
        listOf("2001" to now - 60_000, "2002" to now).forEach { (number, time) ->
            runBlocking { db.callHistoryDao().insert(CallHistory(localAccountExtn = "1001", remoteName = number,
                remoteNumber = number, isVideoCall = false, isOutBound = true, callState = 2, startTime = time,
                answerTime = time, endTime = time)) }
        }
        open(HomeActivity::class.java)
        // Without a login, the call button only shows a toast and starts LoginActivity.
        afterUnauthorized { clickDesc("Audio call") }
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast())
        assertNotNull(started(LoginActivity::class.java))

        putInSp(true, "HAD_LOGIN_GUEST")
        clickDesc("Audio call")
        // Declining the microphone request leaves the pad as it was.
        click("Cancel") // the microphone request

        shadowOf(app).grantPermissions(RECORD_AUDIO, BLUETOOTH_CONNECT)
        clickDesc("Audio call")
        compose.onNodeWithText("2002").assertExists() // the newest row
        // A selection made backwards: a key replaces it, delete removes it
        compose.onNode(hasSetTextAction()).performTextInputSelection(TextRange(4, 1))
        click("9")
        compose.onNode(hasSetTextAction()).assertTextEquals("29")
        compose.onNode(hasSetTextAction()).performTextInputSelection(TextRange(2, 1))
        clickDesc("Delete")
        compose.onNode(hasSetTextAction()).assertTextEquals("2")
        assertEquals("2", "LAST_DIAL_CONTENT".getStringInSp())
        clickDesc("Audio call")
        // With the number valid but no SIP account, the call asks for an extension.
        shown(hasText("Please select an extension"))

        val agents = SipFarEnd.prefixAgents()
        clickDesc("Audio call")
        shown(hasText("Ann"))
        compose.onNodeWithText("Ben").assertExists()
        assertNull(startedCall())
        // Choosing Ann must register 3001 exactly. The match must not treat 30011 as the same
        // extension just because it starts with 3001.
        click("Ann") // 3001, not Ben's 30011 that begins with it
        assertEquals("sip:3001@x.test", SipManager.currentUa?.account?.aor)
        assertNotNull(startedCall())
        SipFarEnd.dropAgents(agents)

        // Below Android 12 a video call asks for the camera too
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 30 for the permission array and restored in finally, so later tests
        // see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            assertArrayEquals(arrayOf(RECORD_AUDIO, CAMERA), getCameraPermissionArray())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun aRefusedVideoCallWithTheCameraOffEndsWithTheMappedReasonAndNoAnswer() {
        SipManager.currentUa = SipFarEnd.appUa() // as the dial pad leaves it
        putInSp(true, "HAD_LOGIN_GUEST")
        val last = lastRowId()
        val mark = baresip.out.length
        // isVideoOff starts the video call with the camera off, and SipManager is then expected to
        // hold a static bitmap.
        val call = open<CallActivity>(Intent(app, CallActivity::class.java)
            .putExtra("remoteNumber", "1002").putExtra("isVideoCall", true).putExtra("isVideoOff", true))
        SipFarEnd.awaitOut(baresip, "Incoming call from", mark)
        assertNotNull(SipManager.staticBitmap)
        // Video is turned on, the camera flipped, and video turned off again while the call is
        // still ringing.
        click("Video")
        click("Flip camera")
        click("Video")
        baresip.send("/hangup") // 486
        // The busy refusal is shown as a mapped reason, and OK closes the call screen.
        shown(hasText("Call ended: the other party is busy"))
        click("OK")
        finishing(call)
        val row = await("a closed row") { newRows(last).singleOrNull()?.takeIf { it.endTime > it.startTime } }
        // Refused: state 0 and no answer time, even though the row has an end time after its
        // start.
        assertEquals(0 to null, row.callState to row.answerTime)
    }
}
