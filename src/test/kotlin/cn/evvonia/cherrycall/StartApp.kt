/*
 * Drives the app from the launcher screen through consent, login and Home's tabs, printing each
 * screen's texts. Robolectric only queues the activities the app starts: started() pops them, and
 * the one needed is relaunched by hand. show lets pending work settle, then texts walks the
 * unmerged semantics tree depth first.
 */
package cn.evvonia.cherrycall

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cn.evvonia.cherrycall.testing.online
import cn.evvonia.cherrycall.testing.waitFor
import cn.evvonia.cherrycall.utils.getStringInSp
import com.evvonia.cherrysip.baresip.CherrySipStatus
import com.evvonia.cherrysip.managers.CherrySipManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host: Robolectric runs the launcher activity with the real
 * CherryCallApplication and the SIP stand-in, and this prints what each screen shows. Not a test
 * (surefire's patterns leave it out); README.md "Starting it" has the command. With
 * `-Dlogin=user@host:port -Dpassword=…` it logs in and shows Home and its tabs.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = CherryCallApplication.instance
    private fun text(id: Int) = app.getString(id)
    private fun showing(id: Int) = compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun start() {
        online()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = ActivityScenario.launch<Activity>(launcher)
        show(launcher.component!!.shortClassName)
        if (showing(R.string.btn_agree)) {
            compose.onNodeWithText(text(R.string.btn_agree)).performClick()
            waitFor("the SIP stack", 15_000) { CherrySipManager.cherrySipStatus == CherrySipStatus.STARTED }
            show("after Agree (SIP stack ${CherrySipManager.cherrySipStatus})")
        }
        // Without -Dlogin the run ends after the first screen; close() returns Unit, so it can be
        // returned.
        val account = System.getProperty("login") ?: return login.close()
        // Drains the activities queued so far, so that the wait below sees only what the login
        // starts.
        while (started() != null) Unit
        // The fields are taken by their order in the tree: first the account, then the password,
        // which is empty when none is given.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(account)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(System.getProperty("password", ""))
        compose.onNodeWithText(text(R.string.btn_login)).performClick()
        var next: Intent? = null
        val failures = listOf(R.string.msg_login_wrong_credentials, R.string.msg_login_no_permission, R.string.msg_login_failed)
        // Stops on a failure message or on the first activity started, which is kept in next;
        // after 30 s waitUntil throws.
        compose.waitUntil(30_000) { failures.any { showing(it) } || started().also { next = it } != null }
        // No activity started means a failure message showed: print it and stop.
        val home = next ?: return show("login as $account").also { login.close() }
        // The finished login screen goes once its work in the background is done (the push registration last).
        runCatching { waitFor("the push registration", 10_000) { "PUSH_ID".getStringInSp().isNotEmpty() } }
        login.close()
        // Robolectric does not run the started Home itself, so it is launched from its intent.
        ActivityScenario.launch<Activity>(home).use {
            show("login as $account opened ${home.component!!.shortClassName}")
            for (tab in listOf(R.string.tab_contacts, R.string.tab_call_records, R.string.tab_dialpad)) {
                // Only a clickable node with the tab's label matches, not any plain text with
                // those words.
                compose.onNode(hasText(text(tab)) and hasClickAction()).performClick()
                show("tab ${text(tab)}")
            }
        }
    }

    private fun show(title: String) {
        repeat(10) { Thread.sleep(100); compose.waitForIdle() } // lets loads from the server land
        println("\n=== $title ===")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
            .forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        // Editable text goes in brackets, with one bullet per character for a password field;
        // descriptions go in parentheses; empty edit text and blank texts and descriptions are
        // dropped.
        val own = listOfNotNull(
            c.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }
                ?.let { if (SemanticsProperties.Password in c) "[${"•".repeat(it.length)}]" else "[$it]" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.takeIf { it.isNotBlank() }?.let { "($it)" },
        )
        // A node's own texts come before its children's, depth first: a node with "A" over a child
        // with "B" gives A, B.
        return own + node.children.flatMap { texts(it) }
    }
}
