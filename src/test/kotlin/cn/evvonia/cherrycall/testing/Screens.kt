package cn.evvonia.cherrycall.testing

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.utils.CherryCallConstants
import cn.evvonia.cherrycall.utils.putInSp

/** Opens Home on a tab ("contacts", "record") the way HomeActivity restores its last one. */
fun launchHome(route: String): ActivityScenario<HomeActivity> {
    putInSp(route, CherryCallConstants.LAST_HOME_ROUTE)
    return ActivityScenario.launch(HomeActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, present: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }
