package cn.evvonia.cherrycall.ui.contacts

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.testing.launchHome
import cn.evvonia.cherrycall.testing.signIn
import cn.evvonia.cherrycall.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Preview-call tasks from the contacts tab's entry (alice's menus hold "Call Campaign"). */
@RunWith(RobolectricTestRunner::class)
class PreviewCallTasksTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun text(id: Int) = app.getString(id)
    private fun <A : Activity> ActivityScenario<A>.started(): Intent {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    @Test
    fun theTasksListTheirNumbersAndStopStopsAnInitNumberOnTheServer() {
        signIn("alice")
        val home = launchHome("contacts")
        rule.waitForText(text(R.string.title_preview_call_tasks))
        rule.onNodeWithText(text(R.string.title_preview_call_tasks)).performClick()

        val tasks = ActivityScenario.launch<PreviewCallTasksActivity>(home.started().also { home.close() })
        rule.waitForText("Renewals")
        rule.waitForText(text(R.string.preview_call_status_done))
        rule.onNodeWithText("Spring follow-up").performClick()

        val detail = tasks.started().also { tasks.close() }
        val taskId = detail.getStringExtra("taskId")!!
        val numbers = { runBlocking { CherryCallRetrofitClient.service.getPreviewCallTaskNumbers(taskId).data!! } }
        val index = numbers().indexOfFirst { it.callStatus == "init" }
        ActivityScenario.launch<PreviewCallTaskDetailActivity>(detail).use {
            rule.waitForText("1004")
            rule.onAllNodesWithText(text(R.string.preview_call_action_stop))[index].performClick()
            rule.waitForText("stop")
        }
        assertEquals("stop", numbers()[index].callStatus)
    }
}
