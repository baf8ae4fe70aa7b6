package cn.evvonia.cherrycall.ui.login

import android.os.Looper
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.ui.settings.AboutMeActivity
import cn.evvonia.cherrycall.ui.settings.SettingsActivity
import cn.evvonia.cherrycall.utils.PageStackUtil
import cn.evvonia.cherrycall.utils.putInSp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageStackRestoreTest {

    // Robolectric hands back the most recently started first.
    private fun startedBy(login: LoginActivity) =
        generateSequence { shadowOf(login).nextStartedActivity }.map { it.component?.className }.toList().reversed()

    @Test
    fun aSignedInStartRestoresTheSavedPagesElseOpensHome() {
        PageStackUtil.clear() // pages of earlier tests in this process
        putInSp("guest", "PLATFORM_ACCOUNT_NAME")
        putInSp(true, "HAD_LOGIN_GUEST")
        // Pages the app tracked before its process went away.
        Robolectric.buildActivity(SettingsActivity::class.java).create()
        Robolectric.buildActivity(AboutMeActivity::class.java).create()

        val restored = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertEquals(listOf(SettingsActivity::class.java.name, AboutMeActivity::class.java.name), startedBy(restored))
        assertTrue(restored.isFinishing)

        PageStackUtil.clear()
        val fresh = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertEquals(listOf(HomeActivity::class.java.name), startedBy(fresh))
        // create() leaves Compose's apply of the screens' first state writes posted on the main
        // looper; dropped at the test's end, it would stall Compose for the tests after this one.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
