package cn.evvonia.cherrycall.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.evvonia.cherrycall.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyGuideDialogTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    // The app manifest doesn't declare the host activity the compose rule starts, so it is
    // registered with the test's package manager first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(composeRule)

    @Test
    fun showsTheGuideTextAndAgreeCallsBack() {
        var agreed = 0
        composeRule.setContent {
            PrivacyGuideDialog(text = "Please read the guide.", onRightClick = { agreed++ }, onLeftClick = {})
        }

        composeRule.onNodeWithText("Please read the guide.").assertIsDisplayed()
        composeRule.onNodeWithText(app.getString(R.string.title_privacy_guide)).assertIsDisplayed()
        composeRule.onNodeWithText(app.getString(R.string.btn_agree)).performClick()
        assertEquals(1, agreed)
    }
}
