/*
 * Tests the token refresh loop of RefreshAndNotificationService against the local test server. The
 * first test logs in, starts the service and waits until all three stored tokens change. It then
 * checks that the server accepts the new access token, that a second start command leaves the
 * tokens alone and that destroying the service cancels its loop job. The second test stores a
 * refresh token the server refuses and expects the refusal to end in a logout that starts
 * LoginActivity.
 */
package cn.evvonia.cherrycall.service

import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.testing.Online
import cn.evvonia.cherrycall.testing.startNotificationService
import cn.evvonia.cherrycall.testing.StubServer
import cn.evvonia.cherrycall.testing.loginAs
import cn.evvonia.cherrycall.testing.waitFor
import cn.evvonia.cherrycall.testing.afterUnauthorized
import cn.evvonia.cherrycall.ui.login.LoginActivity
import cn.evvonia.cherrycall.utils.PageStackUtil
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.putInSp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RefreshAndNotificationService's refresh loop against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    /**
     * Gives the test a network connection and takes it away after the test.
     */
    @get:Rule
    val online = Online()

    private val keys = listOf("PLATFORM_USER_TOKEN", "PLATFORM_REFRESH_TOKEN", "PLATFORM_USER_VERTO_TOKEN")

    @Test
    fun theServiceSwapsTheTokensForNewOnesTheStandInAcceptsOnceAStartUntilDestroyed() {
        loginAs("bob")
        // Snapshot of the three tokens before the service starts, for comparison once it has
        // refreshed them.
        val before = keys.map { it.getStringInSp() }

        val service = startNotificationService()

        // Every token must be non-blank and different from its old value.
        waitFor("refreshed tokens") { keys.zip(before).all { (key, old) -> key.getStringInSp().let { it.isNotBlank() && it != old } } }
        // A 200 from sip_info shows that the server accepts the refreshed access token.
        assertEquals(200, StubServer.request("GET", "/api/extensions/sip_info", "PLATFORM_USER_TOKEN".getStringInSp()).first)

        // Started again, it keeps its loop: no second refresh; destroyed, the loop ends.
        val refreshed = keys.map { it.getStringInSp() }
        // A second start command (startId 2) on the same running service.
        service.startCommand(0, 2)
        // Gives a second refresh one second in which to happen; the tokens must stay the same.
        Thread.sleep(1_000)
        assertEquals(refreshed, keys.map { it.getStringInSp() })
        // The job is read before destroy so that its cancellation can be checked afterwards.
        val loop = service.get().tokenJob!!
        service.destroy()
        assertTrue(loop.isCancelled)
    }

    @Test
    fun aRefusedRefreshLogsOut() {
        PageStackUtil.clear() // pages earlier tests left in the process-wide stack
        loginAs("bob")
        // The server refuses this refresh token, which makes the service's first refresh fail.
        putInSp("no-longer-valid", "PLATFORM_REFRESH_TOKEN")

        // afterUnauthorized waits until every logout round has ended, so the activity check below
        // sees a settled state.
        afterUnauthorized { startNotificationService() }
        val app = CherryCallApplication.instance
        // Drains every activity started so far; the list doubles as the failure message.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), LoginActivity::class.java.name in started)
    }
}
