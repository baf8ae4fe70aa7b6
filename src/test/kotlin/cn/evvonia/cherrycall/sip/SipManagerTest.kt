/*
 * Checks how SipManager handles an incoming call that the caller abandons. 1001 is registered
 * through SipFarEnd and baresip dials it, and the test follows the call state from INCOMING
 * through ENDED to IDLE. Alongside this it reads the call-history table to confirm that an inbound
 * row is written when the call arrives and is closed as missed, with no answer time, after the
 * cancel.
 */
package cn.evvonia.cherrycall.sip

import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.testing.SipFarEnd
import cn.evvonia.cherrycall.testing.SipFarEnd.await
import cn.evvonia.cherrycall.ui.dial.CallStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SipManager over the SDK on the native stand-in, baresip (1002) calling in through the test registrar. */
@RunWith(RobolectricTestRunner::class)
class SipManagerTest {
    @Test
    fun aRegisteredUaTakesACallAndOneClosedBeforeAnswerIsLeftMissed() {
        val ua = SipFarEnd.appUa()
        // The agent for 1001 on the test domain must report itself as registered.
        assertTrue(SipManager.getSipUaState(SipFarEnd.DOMAIN, "1001"))
        assertNotNull(SipManager.currentUa)
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).callHistoryDao()
        // The highest existing id, or 0 when the table is empty; only rows above it belong to this
        // call.
        val last = runBlocking { dao.getAll() }.maxOfOrNull { it.id } ?: 0

        SipFarEnd.baresip.send("/dial ${ua.account.aor}")
        val incoming = await("INCOMING") { SipManager.callState.value.takeIf { it.status == CallStatus.INCOMING } }
        assertEquals("1002", incoming.remoteNumber)
        // singleOrNull keeps waiting until exactly one new row exists.
        val row = await("a history row") { runBlocking { dao.getAll() }.singleOrNull { it.id > last } }
        assertFalse(row.isOutBound)

        SipFarEnd.baresip.send("/hangup") // CANCEL before the answer
        // A cancel before the answer ends the call with the message peer_bye.
        assertEquals("peer_bye", await("ENDED") { SipManager.callState.value.takeIf { it.status == CallStatus.ENDED } }.message)
        val missed = runBlocking { dao.getById(row.id) }!!
        assertEquals(0, missed.callState)
        assertNull(missed.answerTime)
        assertTrue(missed.endTime > missed.startTime)
        await("idle") { SipManager.callState.value.takeIf { it.status == CallStatus.IDLE } }
        // Back at idle, SipManager reports no call in progress.
        assertFalse(SipManager.currentIsInCall())
    }
}
