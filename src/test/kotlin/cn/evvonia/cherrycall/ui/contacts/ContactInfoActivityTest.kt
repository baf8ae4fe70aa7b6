package cn.evvonia.cherrycall.ui.contacts

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.testing.launchHome
import cn.evvonia.cherrycall.testing.signIn
import cn.evvonia.cherrycall.testing.waitForText
import cn.evvonia.cherrycall.utils.TimeUtil
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ContactInfoActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val phone = "136" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    private fun call(start: Long, outBound: Boolean, answered: Long?, end: Long, number: String = phone) =
        CallHistory(localAccountExtn = "1001", remoteName = "Ivy", remoteNumber = number, isVideoCall = false,
            isOutBound = outBound, callState = if (answered == null) 0 else 2, startTime = start, answerTime = answered, endTime = end)

    @Test
    fun theDetailShowsTheContactsCallsFromRoomAndDeleteRemovesItFromTheServer() {
        signIn("alice")
        val start = 1_700_000_000_000L
        runBlocking {
            CherryCallRetrofitClient.service.addOneContact(
                """{"name":"Ivy","phone":"$phone","gender":"female","authority_flag":"0"}""".toRequestBody("application/json".toMediaType()))
            DBRepository(AppDatabase.getDatabase(app)).run {
                insertCallHistory(call(start, outBound = false, answered = start + 5_000, end = start + 130_000))
                insertCallHistory(call(start + 60_000, outBound = true, answered = null, end = start + 70_000))
                insertCallHistory(call(start + 120_000, outBound = true, answered = start + 125_000, end = start + 126_000, number = "9$phone"))
            }
        }
        val home = launchHome("contacts")
        rule.waitForText(phone)
        rule.onNodeWithText(phone).performClick()
        var intent: android.content.Intent? = null
        home.onActivity { intent = shadowOf(it).nextStartedActivity }
        home.close()

        lateinit var info: ContactInfoActivity
        ActivityScenario.launch<ContactInfoActivity>(intent).use { scenario ->
            scenario.onActivity { info = it }
            rule.waitForText("Incoming | 2 min")
            rule.onNodeWithText("Outgoing | 0 s").assertExists()
            rule.onNodeWithText("Outgoing | 1 s").assertDoesNotExist()
            rule.onNodeWithText(TimeUtil.timeStamp2Date(start, "yyyy-MM-dd HH:mm:ss")).assertExists()
            rule.onNodeWithText("Ivy").assertExists()

            rule.onNodeWithText(app.getString(R.string.btn_delete_contact)).performClick()
            rule.waitUntil(10_000) { info.isFinishing }
        }
        assertFalse(runBlocking { CherryCallRetrofitClient.service.getAllContacts().data!! }.any { it.phone == phone })
    }
}
