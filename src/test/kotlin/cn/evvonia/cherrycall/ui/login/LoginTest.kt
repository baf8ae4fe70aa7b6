/*
 * Drives LoginActivity from its consent dialog through the login form against the stub server,
 * covering a successful login, two refused ones and the guest login. Results are read from shared
 * preferences, SettingsUtil, the Room accounts and the activity Robolectric recorded as started.
 */
package cn.evvonia.cherrycall.ui.login

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.testing.StubServer
import cn.evvonia.cherrycall.testing.Online
import cn.evvonia.cherrycall.testing.platformAccounts
import cn.evvonia.cherrycall.testing.waitFor
import cn.evvonia.cherrycall.testing.waitForLoggedOut
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.getBooleanInSp
import cn.evvonia.cherrycall.utils.getStringInSp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login screen as a first run meets it: consent, then the form, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<LoginActivity>()

    private fun text(id: Int) = composeRule.activity.getString(id)
    /**
     * peekNextStartedActivity reads the recorded start without consuming it, so this stays null
     * while the login screen has started nothing.
     */
    private val started get() = shadowOf(composeRule.activity).peekNextStartedActivity()?.component?.className

    @get:Rule
    val online = Online()

    /**
     * Field 0 takes the account and field 1 the password, by order among text inputs.
     */
    private fun type(account: String, password: String) {
        composeRule.onAllNodes(hasSetTextAction())[0].performTextInput(account)
        composeRule.onAllNodes(hasSetTextAction())[1].performTextInput(password)
    }

    @Test
    fun logInSavesTheTokensAddsThePlatformSipAccountsRegistersForPushAndOpensHome() {
        // Room and SipManager outlive a Robolectric test: start this one without accounts.
        val app = composeRule.activity.application
        // On IO, since Room by default refuses queries on the main thread.
        runBlocking(Dispatchers.IO) {
            AppDatabase.getDatabase(app).clearAllTables()
            SipManager.fillSipList()
        }
        // Declining the consent first parks the login click until the user agrees.
        composeRule.onNodeWithText(text(R.string.btn_cancel)).performClick()
        type(StubServer.account("alice"), "alice-pass")
        composeRule.onNodeWithText(text(R.string.btn_login)).performClick()
        composeRule.onNodeWithText(text(R.string.btn_agree)).performClick()

        // Home starts, then the login finishes, from the login's background thread
        composeRule.waitUntil(20_000) { started != null && composeRule.activity.isFinishing && "PUSH_ID".getStringInSp().isNotEmpty() }
        assertEquals(HomeActivity::class.java.name, started)
        for (key in listOf("PLATFORM_USER_TOKEN", "PLATFORM_REFRESH_TOKEN", "PLATFORM_USER_VERTO_TOKEN"))
            // The key name is the assert message, so a failure names the missing token.
            assertTrue(key, key.getStringInSp().isNotBlank())
        assertEquals("Alice", SettingsUtil.userName.value)
        // Polls up to 10 s for the platform account, then requires exactly one, with the stub's
        // fields for alice.
        composeRule.waitUntil(10_000) { platformAccounts().isNotEmpty() }
        val sip = platformAccounts().single()
        assertEquals(listOf("Alice", "1001", "127.0.0.1", "127.0.0.1", "5070", "pw1"),
            listOf(sip.registerName, sip.account, sip.domain, sip.server, sip.port, sip.password))
    }

    @Test
    fun aRefusedLoginSaysWhyAndStays() {
        composeRule.onNodeWithText(text(R.string.btn_agree)).performClick()
        type(StubServer.account("alice"), "not-her-password")
        composeRule.onNodeWithText(text(R.string.btn_login)).performClick()

        val message = text(R.string.msg_login_wrong_credentials)
        // The wrong-password message must appear, and Home must not start.
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
        assertNull(started)
        assertFalse(composeRule.activity.isFinishing)
        assertFalse(composeRule.activity.viewModel.viewState.value.isLoading)
        // Advancing the test clock lets the snackbar time out without waiting in real time.
        composeRule.mainClock.advanceTimeBy(10_000) // the message's time on screen
        composeRule.waitUntil(5_000) { composeRule.activity.viewModel.snackbarHostState.currentSnackbarData == null }
        waitForLoggedOut()

        // A disabled user (403 "no permission") is told so instead.
        val viewModel = LoginViewModel()
        // carol's refusal is expected to produce the no-permission text rather than the
        // wrong-credentials one.
        viewModel.toLoginPlatform(StubServer.account("carol"), "carol-pass") {}
        waitFor("the no-permission message") {
            viewModel.snackbarHostState.currentSnackbarData?.visuals?.message == text(R.string.msg_login_no_permission)
        }
        waitForLoggedOut()
    }

    @Test
    fun guestLoginOpensHome() {
        composeRule.onNodeWithText(text(R.string.btn_agree)).performClick()
        composeRule.onNodeWithText(text(R.string.btn_guest_login)).performClick()

        // Guest login starts Home with no server round trip, so started is read without waiting.
        assertEquals(HomeActivity::class.java.name, started)
        assertTrue("HAD_LOGIN_GUEST".getBooleanInSp())
        assertEquals(text(R.string.text_guest), SettingsUtil.userName.value)
    }
}
