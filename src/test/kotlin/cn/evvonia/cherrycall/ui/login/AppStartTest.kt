/*
 * Runs the first start from LoginActivity: the privacy guide shows, agreeing starts the SIP stack
 * and records the consent, and the login form follows. A coroutine watching the stack's events is
 * set up before the click, so the start event is not missed.
 */
package cn.evvonia.cherrycall.ui.login

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.utils.getBooleanInSp
import com.evvonia.cherrysip.baresip.CherrySipStatus
import com.evvonia.cherrysip.baresip.EventType
import com.evvonia.cherrysip.managers.CherrySipManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start from its launcher, with the real CherryCallApplication and the SIP stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<LoginActivity>()

    private fun text(id: Int) = composeRule.activity.getString(id)

    @Test
    fun firstRunShowsTheConsentAndAgreeingStartsTheSipStackAndLeavesTheLoginForm() {
        composeRule.onNodeWithText(text(R.string.title_privacy_guide)).assertIsDisplayed()
        // The stack is one per JVM: a test before this one may have started it, and run startProcess.
        CherryCallApplication.hadInitProcess = false
        // UNDISPATCHED runs the block at once, up to its first suspension, so the flow is being
        // collected before the agree click. If the stack already reports STARTED, there is nothing
        // to wait for.
        val started = GlobalScope.async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            if (CherrySipManager.cherrySipStatus != CherrySipStatus.STARTED)
                CherrySipManager.eventFlow.first { it.type == EventType.SIP_SERVICE_STARTED }
        }

        composeRule.onNodeWithText(text(R.string.btn_agree)).performClick()

        // The 10 s cap turns a missing start event into a failure rather than a hang.
        runBlocking { withTimeout(10_000) { started.await() } }
        assertTrue("HAD_AGREE_PERMISSIONS".getBooleanInSp())
        assertTrue(CherryCallApplication.hadInitProcess)
        composeRule.onNodeWithText(text(R.string.hint_account)).assertIsDisplayed()
    }
}
