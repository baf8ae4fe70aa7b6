/*
 * Exercises the home screen's records tab over call history stored through DBRepository. Each
 * instance tags its rows with six digits of nanoTime, so screen waits and the final database check
 * can ignore rows other tests left in the shared database. The first test inserts rows at chosen
 * times and checks day headers, the missed filter, refresh by pull and removal by long press. The
 * second test picks an account in the call-back dialog, then checks which agent becomes current
 * and which number the started screen receives.
 */
package cn.evvonia.cherrycall.ui.record

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.RECORD_AUDIO
import androidx.test.core.app.ApplicationProvider
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.testing.SipFarEnd
import cn.evvonia.cherrycall.testing.launchHome
import cn.evvonia.cherrycall.testing.started
import cn.evvonia.cherrycall.testing.waitForText
import cn.evvonia.cherrycall.utils.putInSp
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The records tab over the call history in Room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // the newest records come last
class ConnectRecordRouteTest {
    // Flows set on IO threads reach the screen on the test's main thread, as on a device, not
    // inline on the IO thread, where a frame could run beside the main thread's and lose a change
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = DBRepository(AppDatabase.getDatabase(app))
    /**
     * The suffix goes into each row's name and into its number as 10 followed by the suffix, so
     * the test can find its own rows.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    private fun record(name: String, start: Long, answered: Boolean) = runBlocking {
        // Answered rows get callState 2 and an answerTime 1 000 ms after start; unanswered rows
        // get 0 and no answerTime. Every row ends 9 000 ms after start. The value
        // insertCallHistory returns is passed back, and the call-back test later uses it as the id
        // to delete.
        db.insertCallHistory(CallHistory(localAccountExtn = "1001", remoteName = "$name $tag", remoteNumber = "10$tag",
            isVideoCall = false, isOutBound = true, callState = if (answered) 2 else 0, startTime = start,
            answerTime = if (answered) start + 1_000 else null, endTime = start + 9_000))
    }
    private fun text(id: Int) = app.getString(id)

    @Test
    fun recordsAreGroupedByDayFilteredToMissedRefreshedByPullAndRemovedByLongPress() {
        val now = System.currentTimeMillis()
        // A fixed timestamp far in the past, so its group header is expected to show a full date
        // rather than the today or yesterday label.
        record("Old", 1_699_963_200_000L, answered = true) // 2023-11-14 noon UTC
        // Exactly 86 400 000 ms, one day, before now, so the row is expected under the yesterday
        // header.
        record("Yan", now - 86_400_000L, answered = true)
        // The only unanswered row of the three, so it alone should survive the missed filter.
        record("Tom", now, answered = false)
        launchHome("record").use {
            rule.waitForText("Tom $tag")
            // rows of earlier tests in this JVM may stand between, each day group under its header
            rule.waitForText(text(R.string.time_yesterday))
            rule.waitForText(text(R.string.time_today))
            rule.waitForText("11/14/2023")

            rule.onNodeWithText(text(R.string.tab_missed_calls)).performClick()
            // The missed tab must drop the answered row from yesterday while keeping the
            // unanswered one.
            rule.waitForText("Yan $tag", present = false)
            rule.onNodeWithText("Tom $tag").assertExists()
            rule.onNodeWithText(text(R.string.tab_all_calls)).performClick()
            rule.waitForText("Yan $tag")

            // Inserted while the screen is already showing, 1 ms after the newest row; the swipe
            // below is the pull that should bring it in.
            record("Pat", now + 1, answered = false)
            rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
            rule.waitForText("Pat $tag")

            rule.onNodeWithText("Tom $tag").performTouchInput { longClick() }
            rule.onNodeWithText(text(R.string.action_remove)).performClick()
            rule.waitForText("Tom $tag", present = false)
        }
        // Only rows ending in this instance's tag are compared, in the order getAllCallHistory
        // returns them, which also shows the long-pressed row was deleted from Room and not only
        // hidden.
        assertEquals(listOf("Old $tag", "Yan $tag", "Pat $tag"),
            runBlocking { db.getAllCallHistory() }.map { it.remoteName }.filter { it.endsWith(tag) })
    }

    @Test
    fun aCallBackUsesTheAgentOfTheChosenAccount() {
        putInSp(true, "HAD_LOGIN_GUEST")
        shadowOf(app).grantPermissions(RECORD_AUDIO, BLUETOOTH_CONNECT)
        // Agents added here are removed again through dropAgents once the screen is closed.
        val agents = SipFarEnd.prefixAgents()
        val kay = record("Kay", System.currentTimeMillis(), answered = true)
        launchHome("record").use { home ->
            rule.waitForText("Kay $tag")
            rule.onNodeWithText("Kay $tag").performClick()
            // Waiting for the longer address confirms the account dialog is open before one of its
            // entries is tapped.
            rule.waitForText("30011@x.test")
            rule.onNodeWithText("3001@x.test").performClick() // not Ben's 30011 that begins with it
            rule.waitForText("30011@x.test", present = false) // the dialog closed before the screen does
            // Choosing an entry must make current the agent whose AOR matches the exact address
            // tapped.
            assertEquals("sip:3001@x.test", SipManager.currentUa?.account?.aor)
            // The number handed to the started screen is the record's remote number, 10 followed
            // by the tag.
            assertEquals("10$tag", home.started().getStringExtra("remoteNumber"))
        }
        SipFarEnd.dropAgents(agents)
        runBlocking { db.deleteCallHistoryById(kay.toInt()) } // the other test's rows stay as they were
    }
}
