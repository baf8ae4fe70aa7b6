/*
 * Feeds native event strings straight into CherrySipManager.uaEvent and watches the UserAgentEvent
 * and CallEvent objects that come out of eventFlow. It also checks the state those events leave on
 * the manager and the audio mode, and the ShadowApi calls they cause. setUp marks the SDK started
 * and blocks until the collector has subscribed, so no event a test sends is missed. tearDown
 * cancels the collector and empties the manager's collections and ShadowApi.calls, so user agents
 * and calls don't carry over between tests.
 */
package com.evvonia.cherrysip.managers

import android.media.AudioManager
import com.evvonia.cherrysip.CherrySipSDK
import com.evvonia.cherrysip.SdkRobolectricTest
import com.evvonia.cherrysip.ShadowApi
import com.evvonia.cherrysip.baresip.CallEvent
import com.evvonia.cherrysip.baresip.CallEventType
import com.evvonia.cherrysip.baresip.CallStatus
import com.evvonia.cherrysip.baresip.CherrySipStatus
import com.evvonia.cherrysip.baresip.Event
import com.evvonia.cherrysip.baresip.SipMsg
import com.evvonia.cherrysip.baresip.UaEventType
import com.evvonia.cherrysip.baresip.UserAgentEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * The native event strings given to uaEvent come out of eventFlow as events. The Api natives they
 * reach (ua_account/account_* on "create", sip_msg_xhdr, ua_accept, call_sess_cmp, call_peername,
 * baresip_command) are answered by ShadowApi.
 */
class CherrySipManagerEventTest : SdkRobolectricTest() {
    /**
     * The collector appends from a Default dispatcher thread while the test thread reads, hence a
     * copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<Event>()
    private lateinit var collector: Job
    /**
     * UA pointer used by every event here; ShadowApi maps it to account pointer 1011.
     */
    private val uap = 11L

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        CherrySipSDK.applicationContext = context
        CSAudioManager.initManager(context)
        // Set by hand, since no native stack is started in these tests.
        CherrySipManager.cherrySipStatus = CherrySipStatus.STARTED
        val subscribed = CountDownLatch(1)
        // The latch opens in onSubscription, once the collector is attached; the wait below is
        // capped at five seconds.
        collector = CoroutineScope(Dispatchers.Default).launch {
            CherrySipManager.eventFlow.onSubscription { subscribed.countDown() }.collect { events += it }
        }
        subscribed.await(5, TimeUnit.SECONDS)
    }

    @After
    fun tearDown() {
        collector.cancel()
        CherrySipManager.uas.clear()
        CherrySipManager.calls.clear()
        CherrySipManager.sipMsgs.clear()
        CherrySipManager.currentUa = null
        ShadowApi.calls.clear()
    }

    /**
     * Polls every 10 ms, up to 500 times (about five seconds), for the first collected event of
     * the class that passes match. fail throws, so the last throw is never reached.
     */
    private fun <T : Event> await(type: Class<T>, match: (T) -> Boolean): T {
        repeat(500) {
            events.filterIsInstance(type).firstOrNull(match)?.let { return it }
            Thread.sleep(10)
        }
        fail("no matching ${type.simpleName} in $events")
        throw AssertionError()
    }

    private fun uaEvent(type: UaEventType) = await(UserAgentEvent::class.java) { it.revt == type }

    private fun callEvent(type: CallEventType) = await(CallEvent::class.java) { it.cevt == type }

    @Test
    fun uaAndRegistrationEvents() {
        CherrySipManager.uaEvent("registered", 99L, 0L) // unknown uap: dropped
        CherrySipManager.uaEvent("create", uap, 0L)
        // "create" makes ShadowApi answer ua_account and the account_* lookups, from which aor,
        // telProvider and vendor are built.
        val ua = uaEvent(UaEventType.UA_CREATED).ua!!
        assertEquals(uap, ua.uap)
        assertEquals("sip:1001@example.com", ua.account.aor)
        assertEquals("tel.example.com", ua.account.telProvider)
        assertEquals("Cisco", ua.account.vendor.brand)

        CherrySipManager.uaEvent("registering", uap, 0L)
        uaEvent(UaEventType.REGISTERING)
        CherrySipManager.uaEvent("registered", uap, 0L)
        uaEvent(UaEventType.REGISTERED)
        assertSame(ua, CherrySipManager.currentUa)
        CherrySipManager.uaEvent("registering failed,Protocol not supported", uap, 0L)
        uaEvent(UaEventType.REGISTER_FAILED)
        // Had the event for the unknown uap 99 been emitted, its ua would not be this one, so this
        // also shows it was dropped.
        assertTrue(events.filterIsInstance<UserAgentEvent>().all { it.ua === ua })
    }

    @Test
    fun incomingCallLifecycle() {
        CherrySipManager.uaEvent("create", uap, 0L)
        val ua = uaEvent(UaEventType.UA_CREATED).ua!!

        // "incoming call" carries the SIP message pointer as callp
        CherrySipManager.uaEvent("incoming call,sip:alice@example.com,77", uap, 500L)
        // Pointer 500 becomes a SipMsg, and the manager accepts it through ua_accept, recorded as
        // "ua_accept 11 500".
        val invite = callEvent(CallEventType.CALL_INVITE_INCOMING)
        assertEquals(500L, (invite.eventData as SipMsg).msgP)
        assertTrue("ua_accept $uap 500" in ShadowApi.calls)

        CherrySipManager.uaEvent("call incoming,sip:alice@example.com", uap, 600L)
        // The call with callp 600 is linked to SipMsg 500; ShadowApi's call_sess_cmp answers true
        // for any pair.
        val call = callEvent(CallEventType.CALL_INCOMING).call!!
        assertEquals(600L, call.callp)
        assertSame(ua, call.ua)
        assertEquals("sip:alice@example.com", call.peerUri)
        assertEquals(500L, call.sipMsg!!.msgP)
        assertEquals(CallStatus.INCOMING, call.status)

        // Connecting sets MODE_IN_COMMUNICATION; closing below restores MODE_NORMAL.
        CherrySipManager.uaEvent("call established", uap, 600L)
        callEvent(CallEventType.CALL_CONNECTED)
        assertEquals(CallStatus.CONNECTED, call.status)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, CSAudioManager.audioManager.mode)

        // The reason is the second comma field with its trailing space trimmed. A connected call
        // is not missed, and it leaves CherrySipManager.calls.
        CherrySipManager.uaEvent("call closed,Connection reset by peer ,104", uap, 600L)
        val closed = callEvent(CallEventType.CALL_DISCONNECTED)
        assertSame(call, closed.call)
        assertEquals("Connection reset by peer", closed.event)
        assertEquals(CallStatus.DISCONNECTED, call.status)
        assertFalse(call.missed)
        assertTrue(CherrySipManager.calls.isEmpty())
        assertEquals(AudioManager.MODE_NORMAL, CSAudioManager.audioManager.mode)
    }
}
