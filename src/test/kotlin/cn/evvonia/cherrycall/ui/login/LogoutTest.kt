/*
 * Drives logout end to end under Robolectric. A test user is logged in through the testing
 * helpers, and the self-info screen is checked for the user's name and extension. The logout
 * button is then pressed inside afterUnauthorized. After that, the test checks three things: the
 * platform SIP accounts are gone, LoginActivity was among the activities started, and StubServer,
 * once a fresh session exists, hands out an id other than the one stored under PUSH_ID for the
 * same device identifier.
 */
package cn.evvonia.cherrycall.ui.login

import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.testing.Online
import cn.evvonia.cherrycall.testing.StubServer
import cn.evvonia.cherrycall.testing.loginAs
import cn.evvonia.cherrycall.testing.platformAccounts
import cn.evvonia.cherrycall.testing.waitFor
import cn.evvonia.cherrycall.testing.afterUnauthorized
import cn.evvonia.cherrycall.utils.getStringInSp
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @get:Rule
    val online = Online()

    @Test
    fun selfInfoShowsTheUserAndLogoutDeletesTheDeviceAndThePlatformSipAccountsAndGoesToLogin() {
        val app = CherryCallApplication.instance
        loginAs("alice")
        // Read after loginAs, so it holds whatever id is saved under PUSH_ID by then; the final
        // poll compares the server's answer against it.
        val pushId = "PUSH_ID".getStringInSp()
        // Logout is later checked to empty this list, so the test first waits until login has
        // produced at least one account; otherwise that emptiness check would pass with nothing to
        // remove.
        waitFor("platform SIP account") { platformAccounts().isNotEmpty() }

        ActivityScenario.launch(SelfInfoActivity::class.java).use {
            composeRule.onNodeWithText("Alice").assertIsDisplayed()
            composeRule.onNodeWithText("1001").assertIsDisplayed()
            afterUnauthorized { composeRule.onNodeWithText(app.getString(R.string.btn_logout)).performClick() }
            assertTrue(platformAccounts().isEmpty())
        }
        // Each nextStartedActivity call pops one recorded intent and returns null when none
        // remain, which ends the sequence, so every activity started so far is collected, not only
        // the last.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), LoginActivity::class.java.name in started)

        // Registering the same phone again on the stand-in gives a new id once the old one is gone.
        val token = JSONObject(StubServer.request("POST", "/api/sessions", body = "login=alice&password=alice-pass").second)
            .getString("token")
        val phone = JSONObject().put("name", "probe").put("userId", "1").put("type", "Android")
            .put("identifier", Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device")
            .put("params", JSONObject().put("token", "probe")).toString()
        waitFor("device $pushId deleted") {
            // Each attempt posts the same body; the id is read with get().toString(), so a number
            // or a string compares equally with pushId, and the wait ends once they differ.
            JSONObject(StubServer.request("POST", "/api/devices/pns", token, phone).second).get("id").toString() != pushId
        }
    }
}
