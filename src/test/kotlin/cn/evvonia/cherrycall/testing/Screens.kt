package cn.evvonia.cherrycall.testing

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.utils.CherryCallConstants
import cn.evvonia.cherrycall.utils.putInSp
import org.robolectric.Shadows.shadowOf

/** Opens Home on a tab ("contacts", "record") the way HomeActivity restores its last one. */
fun launchHome(route: String): ActivityScenario<HomeActivity> {
    putInSp(route, CherryCallConstants.LAST_HOME_ROUTE)
    return ActivityScenario.launch(HomeActivity::class.java)
}

/** The intent the activity last started; the scenario is closed. */
fun <A : Activity> ActivityScenario<A>.started(): Intent {
    var intent: Intent? = null
    onActivity { intent = shadowOf(it).nextStartedActivity }
    return intent!!.also { close() }
}

fun ComposeTestRule.waitForText(text: String, present: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }
