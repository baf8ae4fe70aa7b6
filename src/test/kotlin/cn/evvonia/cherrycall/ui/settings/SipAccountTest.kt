package cn.evvonia.cherrycall.ui.settings

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.sip.SipManager
import com.evvonia.cherrysip.baresip.CherrySipStatus
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.managers.CherrySipManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** SIP accounts screens against the SIP stand-in and its registrar (127.0.0.1:5093). */
@RunWith(RobolectricTestRunner::class)
class SipAccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val port = "5093"
    /**
     * Appended to by the reader thread while the test thread scans it, so a copy-on-write list
     * lets both sides iterate without locking.
     */
    private val log = CopyOnWriteArrayList<String>()
    private lateinit var registrar: Process
    // The stack outlives the test: what the start changed is put back after it (order-independence).
    private val initBefore = CherryCallApplication.hadInitProcess
    private val statusBefore = CherrySipManager.cherrySipStatus

    private fun text(id: Int): String = ApplicationProvider.getApplicationContext<CherryCallApplication>().getString(id)
    /**
     * Each poll idles the main looper first, so callbacks posted there by the stack run before the
     * condition is checked; the wait fails after 10 000 ms.
     */
    private fun until(what: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun shown(vararg texts: String): Boolean =
        compose.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()
    /**
     * The field is found by its hint and scrolled into view before input.
     */
    private fun field(hint: Int) = compose.onNode(hasSetTextAction() and hasText(text(hint))).performScrollTo()
    private fun input(hint: Int, value: String) = field(hint).performTextReplacement(value)
    /**
     * Uses the OnClick semantics action rather than a touch, so the node need not be on screen.
     */
    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Counts every matching line logged so far, so tests compare against running totals, as in 1,
     * 2, 3 and 4 in the second test.
     */
    private fun registrations(user: String) = log.count { it.contains("$user registered") }
    private fun account(user: String) = SipManager.sipList.value.firstOrNull { it.account == user }
    // Register again shows the loading until its callback has run; none may land after the test.
    private fun loading() = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()
    private fun openInfo(id: Int) = ActivityScenario.launch<SipAccountInfoActivity>(
        Intent(ApplicationProvider.getApplicationContext(), SipAccountInfoActivity::class.java).putExtra("sipId", id))

    @Before
    fun startSip() {
        // The registrar is started with accounts 39101 and 39102 and their passwords; 39103 is not
        // among them, and the platform-account test never registers it.
        registrar = ProcessBuilder("target/native/registrar", "-v", "-l", "127.0.0.1:$port", "39101:pw1", "39102:pw2")
            .redirectErrorStream(true).start()
        val out = registrar.inputStream.bufferedReader()
        // readLine blocks until the first line arrives, so the test goes on only after the
        // registrar reports that it is listening.
        assertTrue(out.readLine().contains("listening"))
        // A daemon thread, so this reader never keeps the JVM alive once the test ends.
        Thread { out.lineSequence().forEach { log.add(it) } }.apply { isDaemon = true }.start()
        CherryCallApplication.instance.startProcess()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for at most ten seconds; the assertion below fails if STARTED was not
        // reached.
        while (CherrySipManager.cherrySipStatus != CherrySipStatus.STARTED && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(CherrySipStatus.STARTED, CherrySipManager.cherrySipStatus)
    }

    @After
    fun cleanUp() {
        // Each delete is awaited for up to five seconds through its callback, so it has finished
        // before the registrar is destroyed.
        SipManager.sipList.value.filter { it.account.startsWith("3910") }.forEach { acc ->
            val done = java.util.concurrent.CountDownLatch(1)
            SipManager.deleteSipAndUa(acc.id) { done.countDown() }
            done.await(5, TimeUnit.SECONDS)
        }
        registrar.destroy()
        registrar.waitFor(5, TimeUnit.SECONDS)
        // Put back so later tests see these values as they were before this class started the
        // stack.
        CherryCallApplication.hadInitProcess = initBefore
        CherrySipManager.cherrySipStatus = statusBefore
    }

    @Test
    fun addDialogRefusesIncompleteInputThenAddsTheAccountWhichRegistersOnceSavedWithTheRightPassword() = ActivityScenario.launch(SipAccountActivity::class.java).use {
        tap(R.string.btn_add)
        input(R.string.hint_account_name, "Desk")
        input(R.string.hint_account_number, "39101")
        // Only the name and the number are filled in, so the dialog must refuse and add nothing.
        tap(R.string.btn_confirm)
        until { shown(text(R.string.msg_incomplete_sip_info)) }
        assertNull(account("39101"))

        input(R.string.hint_account_password, "wrong")
        input(R.string.hint_domain, "cherry.test")
        input(R.string.hint_server_address, "127.0.0.1")
        input(R.string.hint_port, port)
        tap(R.string.btn_confirm)
        // A wrong password still adds the account: the registrar logs the rejection, and the row
        // shows unregistered.
        until { log.any { it.contains("bad password for 39101") } && shown("39101", "Desk", text(R.string.status_unregistered)) }
        compose.onNodeWithText(text(R.string.title_add_sip_account)).assertDoesNotExist()

        openInfo(account("39101")!!.id).use {
            // Index 2 picks the password field by its position among the text fields; reordering
            // the info screen's fields breaks this.
            compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("pw1") // the password
            tap(R.string.btn_save)
            // Exactly one successful registration, since the earlier attempt with the bad password
            // does not log one.
            until { registrations("39101") == 1 }
        }
        until { shown("39101", "Desk", text(R.string.status_registered)) }
    }

    @Test
    fun infoScreenSavesAnEditRegistersAgainUnregistersRegistersAgainAndDeletes() {
        // Added and registered through SipManager directly, which is registration 1 in the counts
        // below.
        SipManager.addOneSipAccountAndRegister("Old", "cherry.test", "39102", "pw2", "127.0.0.1", port, {})
        until { SipManager.getSipUaState("cherry.test", "39102") }
        val list = ActivityScenario.launch(SipAccountActivity::class.java)
        compose.onNode(hasText("39102") and hasClickAction()).performClick()
        // The list only recorded the intent, so the info screen is launched here and the list is
        // closed.
        var info = ActivityScenario.launch<SipAccountInfoActivity>(list.startedIntent())
        list.close()

        compose.onNode(hasSetTextAction() and hasText("Old")).performTextReplacement("New")
        tap(R.string.btn_save)
        until { account("39102")?.registerName == "New" && SipManager.getSipUaState("cherry.test", "39102") }
        until { ShadowToast.getTextOfLatestToast() == text(R.string.msg_save_success) }
        // Saving the edit registers again, so the count reaches 2.
        until { registrations("39102") == 2 } // the registrar's log is read on its own thread
        assertTrue(info.finishing())
        info.close()

        info = openInfo(account("39102")!!.id)
        compose.onNodeWithText(text(R.string.status_registered)).assertExists()
        tap(R.string.btn_re_register)
        // Registration 3; the loading indicator must also be gone, so its callback has already
        // run.
        until { registrations("39102") == 3 && !loading() }
        compose.onNodeWithText(text(R.string.status_registered)).assertExists()

        // Only lines after this mark are searched, so the unregister must be a new one.
        val mark = log.size
        tap(R.string.btn_cancel_register)
        until { shown(text(R.string.status_unregistered)) && log.drop(mark).any { it.contains("39102 unregistered") } }
        assertFalse(SipManager.getSipUaState("cherry.test", "39102"))

        tap(R.string.btn_re_register) // the screen shows the registration's answer
        // Registration 4, and the screen must show the registered answer, not the failure message
        // checked next.
        until { registrations("39102") == 4 && !loading() && shown(text(R.string.status_registered)) }
        assertFalse(shown(text(R.string.msg_register_failed)))

        tap(R.string.btn_delete_account)
        until { account("39102") == null }
        assertNull(UserAgent.ofAor("sip:39102@cherry.test")) // the agent goes with it
        until { info.finishing() }
        info.close()
    }

    @Test
    fun infoScreenShowsAPlatformAccountNeedsNoRegistrationClosesOnAnUnchangedSaveAndRefusesAnUnknownId() {
        var added = false
        // Added without registering; the callback reports whether the add succeeded.
        SipManager.addOneSipAccount("Platform", "cherry.test", "39103", "127.0.0.1", port) { added = it }
        until { added }
        openInfo(account("39103")!!.id).use { info ->
            compose.onNodeWithText("系统用户无需注册").assertExists()
            compose.onNodeWithText(text(R.string.btn_re_register)).assertDoesNotExist()
            tap(R.string.btn_save)
            until { info.finishing() }
            assertEquals(text(R.string.msg_save_success), ShadowToast.getTextOfLatestToast())
            // Saving an unchanged platform account closes the screen without causing any
            // registration.
            assertEquals(0, registrations("39103"))
        }

        // Passes an id that no shown account uses, and the screen is expected to report that the
        // account is not found.
        openInfo(-5).use { info ->
            until { shown(text(R.string.msg_sip_account_not_found)) }
            // Two seconds of main-looper time are advanced before finishing is checked, so a
            // finish posted with a delay of up to that long has already run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            assertTrue(info.finishing())
        }
    }

    /**
     * isFinishing is read inside onActivity, which runs on the main thread.
     */
    private fun ActivityScenario<*>.finishing(): Boolean {
        var finishing = false
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    private fun ActivityScenario<*>.startedIntent(): Intent {
        var intent: Intent? = null
        // Pops the intent the list started; the class check guards the launch that follows.
        onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(SipAccountInfoActivity::class.java.name, intent!!.component!!.className)
        return intent!!
    }
}
