/*
 * Checks that Home opens on the tab saved under LAST_HOME_ROUTE, and that each tab, once clicked,
 * shows its screen and saves its route.
 */
package cn.evvonia.cherrycall.ui.home

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.putInSp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    /**
     * Empty, because the preferences must be written before HomeActivity starts, so the test
     * launches it itself.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private fun text(id: Int) = CherryCallApplication.instance.getString(id)
    /**
     * Requires a click action as well as the label, so the tab is found rather than other text
     * equal to it.
     */
    private fun tab(label: Int) = composeRule.onNode(hasText(text(label)) and hasClickAction())
    private fun keptRoute() = "LAST_HOME_ROUTE".getStringInSp()

    @Test
    fun homeOpensOnTheKeptTabAndEachTabShowsItsScreenAndIsKept() {
        putInSp(true, "HAD_LOGIN_GUEST")
        // The guest flag lets Home open without a login. Route "record" must open on call records,
        // recognised by its all-calls label.
        putInSp("record", "LAST_HOME_ROUTE")

        ActivityScenario.launch(HomeActivity::class.java).use {
            composeRule.onNodeWithText(text(R.string.tab_all_calls)).assertIsDisplayed()

            tab(R.string.tab_dialpad).performClick()
            composeRule.onNodeWithContentDescription(text(R.string.content_desc_audio_call)).assertIsDisplayed()
            assertEquals("dial", keptRoute())

            tab(R.string.tab_contacts).performClick()
            composeRule.onNodeWithText(text(R.string.btn_add_contact)).assertIsDisplayed()
            assertEquals("contacts", keptRoute())

            tab(R.string.tab_call_records).performClick()
            composeRule.onNodeWithText(text(R.string.tab_all_calls)).assertIsDisplayed()
            assertEquals("record", keptRoute())
        }
    }
}
