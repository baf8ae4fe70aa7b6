package cn.evvonia.cherrycall.testing

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.login.LoginViewModel
import cn.evvonia.cherrycall.utils.getStringInSp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the app's screen tests share: screens opened (closed after), the compose tree, started activities, history rows. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app = RuntimeEnvironment.getApplication()!!
    val db = AppDatabase.getDatabase(app)
    private val opened = mutableListOf<ActivityScenario<*>>()

    @After fun closeScreens() = opened.forEach { it.close() }

    fun <A : Activity> open(intent: Intent): ActivityScenario<A> = ActivityScenario.launch<A>(intent).also { opened += it }
    fun <A : Activity> open(cls: Class<A>) = open<A>(Intent(app, cls))
    fun finishing(s: ActivityScenario<*>) = SipFarEnd.until("the screen closing") {
        var done = false; s.onActivity { done = it.isFinishing }; done
    }

    fun shown(node: SemanticsMatcher) = SipFarEnd.await("$node") { compose.onAllNodes(node).fetchSemanticsNodes().firstOrNull() }
    fun click(text: String) = compose.onNodeWithText(text).performClick()
    fun clickDesc(desc: String) = compose.onNodeWithContentDescription(desc).performClick()

    /** The call screen's buttons without label: hang-up, keypad, translation. */
    fun unlabelled(i: Int) = compose.onAllNodes(hasClickAction() and SemanticsMatcher("no label") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config })[i]

    /** The next activity started of that class, the others before it dropped. */
    fun started(cls: Class<*>) = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
    /** Logs in on the stand-in server as the login screen does, with its SIP accounts and Verto token. */
    fun logIn(user: String, password: String) {
        online()
        var done = false
        LoginViewModel().toLoginPlatform(StubServer.account(user), password) { done = true }
        SipFarEnd.until("logged in as $user") {
            val extn = "PLATFORM_ACCOUNT_NUMBER".getStringInSp()
            done && "PLATFORM_USER_VERTO_TOKEN".getStringInSp().isNotEmpty() && SipManager.sipList.value.any { it.fromUser && it.account == extn }
        }
    }

    fun lastRowId() = runBlocking { db.callHistoryDao().getAll() }.maxOfOrNull { it.id } ?: 0
    fun newRows(after: Int) = runBlocking { db.callHistoryDao().getAll() }.filter { it.id > after }
}
