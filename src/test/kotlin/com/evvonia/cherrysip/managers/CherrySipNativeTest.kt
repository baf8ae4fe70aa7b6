/*
 * Runs the SDK on its native library against a local registrar and a baresip far end supplied by
 * SipFarEnd. It registers accounts and places, answers, rejects and hangs up calls the way the app
 * does. One collector per JVM gathers events into a shared list that each setUp clears. Tests wait
 * on that list and on far-end or registrar output written after a mark taken beforehand. tearDown
 * hangs up on both sides and waits until CherrySipManager holds no call, so each test starts
 * clean. Account 1001 is registered once and reused.
 */
package com.evvonia.cherrysip.managers

import android.app.Application
import cn.evvonia.cherrycall.testing.SipFarEnd
import com.evvonia.cherrysip.baresip.*
import com.evvonia.cherrysip.baresip.CallEventType as CE
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The SDK on the real native stand-in (target/native/libcherrysip.so, Api not shadowed), driven as
 * the app drives it: accounts register at the test registrar (target/native/registrar), calls go
 * through it to Debian's baresip, all on 127.0.0.1 (SipFarEnd). The SDK is started once per JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CherrySipNativeTest {
    companion object {
        const val DOMAIN = SipFarEnd.DOMAIN
        /**
         * Companion state outlives each test instance, which JUnit creates anew per test, so the
         * collector and the 1001 UA are set up only once.
         */
        private val events = CopyOnWriteArrayList<Event>()
        private var collecting = false
        private var callUa: UserAgent? = null

        /** What SipManager.createAndRegisterAOR builds (UDP). */
        fun accountLine(extn: String, pwd: String) = "\"$extn\" <sip:$extn@$DOMAIN>;auth_user=\"$extn\";" +
            "auth_pass=\"$pwd\";audio_codecs=opus/48000/1,PCMU/8000/1,PCMA/8000/1;" +
            "outbound=\"sip:127.0.0.1:${SipFarEnd.regPort};transport=udp\";video_codecs=H264;100rel=no;mwi=no;ptime=20;" +
            "regint=300;regq=0.5;pubint=0;inreq_allowed=yes;call_transfer=yes;extra=\"tel_provider=$DOMAIN;default_account=1\""
    }

    /**
     * Getters, read afresh on each use rather than captured when the test instance is built.
     */
    private val far get() = SipFarEnd.baresip
    private val registrar get() = SipFarEnd.registrar

    @Before fun setUp() {
        if (!collecting) {
            collecting = true
            // Subscribed before launch returns: the flow keeps no events for a late collector.
            CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { CherrySipManager.eventFlow.collect { events += it } }
        }
        // Hands SipFarEnd a lambda that renders the collected events on demand.
        SipFarEnd.detail = { "events: $events" }
        SipFarEnd.start() // the SDK too, unless a test already started it
        // Cleared after start, so events from starting the SDK or from earlier tests can't satisfy
        // this test's waits; the cached 1001 UA is kept.
        events.clear()
    }

    @After fun tearDown() {
        // toList copies first, since hanging up can remove calls from the collection being walked.
        CherrySipManager.calls.toList().forEach { it.hangup() }
        far.send("/hangup")
        // takeIf turns false into null, which await treats as not yet, and true once no call is
        // left.
        await("no call left") { CherrySipManager.calls.isEmpty().takeIf { it } }
    }

    private fun <T : Any> await(what: String, get: () -> T?) = SipFarEnd.await(what, get = get)

    private fun awaitOut(p: SipFarEnd.Far, text: String, since: Int) = SipFarEnd.awaitOut(p, text, since)

    /**
     * Matches the account AOR as well as the type, since 1001, 1003 and 1009 all send events into
     * the one list.
     */
    private fun uaEvent(type: UaEventType, extn: String) = await("$type of $extn") {
        events.filterIsInstance<UserAgentEvent>().firstOrNull { it.revt == type && it.ua?.account?.aor == "sip:$extn@$DOMAIN" }
    }.ua!!

    /**
     * Takes the newest match, so a type seen twice in one test, such as CALL_DISCONNECTED, is told
     * apart by the call predicate.
     */
    private fun callEvent(type: CE, match: (Call?) -> Boolean) =
        await("$type") { events.filterIsInstance<CallEvent>().lastOrNull { it.cevt == type && match(it.call) } }

    /** Account 1001, registered once, for the calls. */
    private fun callUa(): UserAgent = callUa ?: run {
        // The first test that needs 1001 registers it; later calls return the cached UA.
        CherrySipManager.register(accountLine("1001", "pw1"))
        uaEvent(UaEventType.REGISTERED, "1001").also { callUa = it }
    }

    /** Dials 1002 as SipManager.makeAudioCall does; it rings at the far end. */
    private fun dial(since: Int): Call {
        // !! fails the test at once if callDial gives no call; the waits then expect OUTGOING,
        // RINGING and the far end's "Incoming call from".
        val call = CherrySipManager.callDial("1002", CallType.Audio, null, emptyList(), callUa())!!
        callEvent(CE.CALL_OUTGOING) { it === call }
        callEvent(CE.CALL_RINGING) { it === call }
        awaitOut(far, "Incoming call from", since)
        assertTrue(call.peerUri, call.peerUri.startsWith("sip:1002@$DOMAIN"))
        return call
    }

    @Test fun accountRegistersAndUnregisters() {
        // Registrar output already written is skipped by the awaitOut checks below.
        val mark = registrar.out.length
        CherrySipManager.register(accountLine("1003", "pw3"))
        uaEvent(UaEventType.REGISTERING, "1003")
        val ua = uaEvent(UaEventType.REGISTERED, "1003")
        awaitOut(registrar, "1003 registered <sip:1003@127.0.0.1:", mark)

        ua.unregister() // as the app's UserAgent.unregisterUa()
        // Unregistering reports the same UserAgent object that registered.
        assertSame(ua, uaEvent(UaEventType.UNREGISTRING, "1003"))
        awaitOut(registrar, "1003 unregistered", mark)

        // Registration of 1009 fails at the registrar, so only REGISTER_FAILED is awaited.
        CherrySipManager.register(accountLine("1009", "pw9")) // no such user there: 403
        uaEvent(UaEventType.REGISTER_FAILED, "1009")
    }

    @Test fun outgoingCallIsAnsweredSendsDigitAndAppHangsUp() {
        val mark = far.out.length
        val call = dial(mark)
        far.send("/accept")
        callEvent(CE.CALL_CONNECTED) { it === call }
        assertEquals(CallStatus.CONNECTED, call.status)
        // The test expects 0 from sendDigit, and the far end logs the digit as received DTMF.
        assertEquals(0, call.sendDigit('5'))
        awaitOut(far, "received DTMF: '5'", mark)

        call.hangup() // SipManager.endCall(false)
        // A local hangup reports "normal", while the far end logs the BYE as a reset connection.
        assertEquals("normal", callEvent(CE.CALL_DISCONNECTED) { it === call }.event)
        awaitOut(far, "session closed: Connection reset by peer", mark) // the BYE
        assertFalse(call.rejected)
    }

    @Test fun outgoingCallEndsFromFarEnd() {
        val refused = dial(far.out.length)
        far.send("/hangup") // refuses it while ringing
        // Refused while ringing gives "486 Rejected" and sets rejected; a BYE after answering
        // gives a "Connection reset by peer" reason and leaves rejected false.
        assertEquals("486 Rejected", callEvent(CE.CALL_DISCONNECTED) { it === refused }.event)
        assertTrue(refused.rejected)

        val mark = far.out.length
        val call = dial(mark)
        far.send("/accept")
        callEvent(CE.CALL_CONNECTED) { it === call }
        far.send("/hangup") // BYE
        awaitOut(far, "terminate call", mark)
        val closed = callEvent(CE.CALL_DISCONNECTED) { it === call }
        assertTrue(closed.event, closed.event.startsWith("Connection reset by peer"))
        assertFalse(call.rejected)
        assertEquals(CallStatus.DISCONNECTED, call.status)
    }

    @Test fun incomingCallIsAnsweredThenRejectedOnSecondTry() {
        val ua = callUa()
        var mark = far.out.length
        far.send("/dial sip:1001@$DOMAIN")
        // The INVITE comes first as CALL_INVITE_INCOMING carrying a SipMsg; the CALL_INCOMING call
        // is found by holding that same SipMsg.
        val msg = callEvent(CE.CALL_INVITE_INCOMING) { true }.eventData as SipMsg
        val call = callEvent(CE.CALL_INCOMING) { it?.sipMsg === msg }.call!!
        assertSame(ua, call.ua)
        assertEquals("in", call.dir)
        assertTrue(call.peerUri, call.peerUri.startsWith("sip:1002@$DOMAIN"))
        awaitOut(far, "180 Ringing", mark)
        call.audioAnswer() // SipManager.answerAudioCall
        callEvent(CE.CALL_CONNECTED) { it === call }
        awaitOut(far, "Call established", mark)
        far.send("/hangup")
        callEvent(CE.CALL_DISCONNECTED) { it === call }

        mark = far.out.length
        far.send("/dial sip:1001@$DOMAIN")
        // The first call's events stay in the list, so the predicate excludes that call to find
        // the second.
        val second = callEvent(CE.CALL_INCOMING) { it != null && it !== call }.call!!
        second.reject() // SipManager.endCall(true)
        // Rejecting gives "rejected" locally and a 486 at the far end, and a never-answered call
        // has no startTime.
        assertEquals("rejected", callEvent(CE.CALL_DISCONNECTED) { it === second }.event)
        awaitOut(far, "486 rejected", mark)
        assertEquals(null, second.startTime)
    }
}
