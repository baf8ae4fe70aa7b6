/*
 * Drives the contacts tab, a contact's detail screen and the preview-call task screens under
 * Robolectric. Each test prepares data through the same service client the app uses, then checks
 * that the screen and the server agree. Numbers a test adds end in tag, and named reads back from
 * the server which names hold a number. Several tests take the view model from the running
 * activity, change the server behind it, reload, and check two things: the list captured before
 * the reload still has its old rows, and the new list has one row fewer. PhoneBook supplies the
 * device contacts for the sync test.
 */
package cn.evvonia.cherrycall.ui.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient.service
import cn.evvonia.cherrycall.data.PreviewCallTaskBean
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.testing.launchHome
import cn.evvonia.cherrycall.testing.signIn
import cn.evvonia.cherrycall.testing.started
import cn.evvonia.cherrycall.testing.waitForText
import cn.evvonia.cherrycall.ui.home.HomeViewModel
import cn.evvonia.cherrycall.utils.TimeUtil
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The contacts tab, a contact's detail and the preview-call tasks, against the platform stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ContactsTest {
    /**
     * An empty rule launches no activity of its own. Each test starts its screens through
     * launchHome or ActivityScenario, and the rule finds whichever Compose content is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<CherryCallApplication>()
    /**
     * Eight digits from the nanosecond clock, zero-padded. For example, a remainder of 4215
     * becomes "00004215", so "139$tag" is eleven digits. JUnit builds a new instance for each
     * test, so each test draws its own tag.
     */
    private val tag = (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    private fun text(id: Int) = app.getString(id)
    /**
     * Fetches the whole contact list and keeps the names whose phone matches exactly. An empty
     * result means the server has no such number. A null data field throws through !!.
     */
    private fun named(phone: String) = runBlocking { service.getAllContacts().data!! }.filter { it.phone == phone }.map { it.name }

    @Test
    fun thePhoneBookIsSortedByPinyinAddPostsAContactButNotANamelessOneAndARefreshDropsADeletedOne() {
        // Waiting for a number from alice's list ensures the first load is on screen before the
        // dialog opens and before the order check below.
        signIn("alice")
        launchHome("contacts").use { home ->
            rule.waitForText("13800000004")
            rule.onNodeWithText(text(R.string.btn_add_contact)).performClick()
            // Fields are picked by index among text inputs: 1 is the number and 0 the name. With
            // the name empty, confirm must fail, and nothing may reach the server.
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("139$tag")
            rule.onNodeWithText(text(R.string.btn_confirm)).performClick()
            rule.waitForText(text(R.string.msg_add_failed))
            assertEquals(emptyList<String>(), named("139$tag"))

            // The dialog is still open with the number typed, so filling in the name is all the
            // second confirm needs.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("阿明")
            rule.onNodeWithText(text(R.string.btn_confirm)).performClick()
            // The gender label disappearing is the sign that the dialog has closed.
            rule.waitForText(text(R.string.label_gender), present = false)
            rule.waitForText("139$tag")
            assertEquals(listOf("阿明"), named("139$tag"))
            // A MING before "B o b" before "D o r a", whatever the server's order.
            home.onActivity { activity ->
                val phones = activity.viewModel.contactsList.value.data.map { it.phone }
                // indexOf returns -1 for a missing phone, which the range 0 until … rejects. So
                // this checks both that the new contact is listed and that it sorts before 1002.
                assertTrue("$phones", phones.indexOf("139$tag") in 0 until phones.indexOf("1002"))
                assertTrue("$phones", phones.indexOf("1002") < phones.indexOf("13800000004"))
            }
            // A refresh after a delete at the server lists one fewer; the list the screen held keeps its rows.
            lateinit var model: HomeViewModel
            home.onActivity { model = it.viewModel }
            // held is the list object from before the reload. The assert on it at the end shows
            // that the reload replaces the list rather than editing it in place.
            val held = model.contactsList.value.data
            // Deleting through the service bypasses the view model, so the screen only learns of
            // the delete when getAllContacts runs again.
            runBlocking { service.deleteOneContact(held.first { it.phone == "139$tag" }.id) }
            model.getAllContacts()
            rule.waitForText("139$tag", present = false)
            // One row fewer: for example, 6 held rows become 5 after the reload.
            assertEquals(held.size - 1, model.contactsList.value.data.size)
            assertTrue(held.any { it.phone == "139$tag" })
        }
    }

    @Test
    fun syncAddsTheChosenPhoneContactWithItsNumberWithoutSpacesOrDashes() {
        // The permission and the provider under ContactsContract.AUTHORITY must be in place before
        // the sync button queries the phone. For tag 00004215 the stored number is "137
        // 0000-4215", and it must reach the server as "13700004215".
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        app.contentResolver.insert(Phone.CONTENT_URI, contentValuesOf(Phone.DISPLAY_NAME to "Kim $tag", Phone.NUMBER to "137 ${tag.take(4)}-${tag.drop(4)}"))
        signIn("alice")
        launchHome("contacts").use {
            rule.onNodeWithText(text(R.string.btn_sync_contacts)).performClick()
            // Waiting for the name covers the provider's half-second delay in query.
            rule.waitForText("Kim $tag")
            rule.onNodeWithText("Kim $tag").performClick()
            rule.onNodeWithText(text(R.string.btn_confirm)).performClick()
            rule.waitForText("137$tag")
        }
        // Read from the server after the scenario has closed.
        assertEquals(listOf("Kim $tag"), named("137$tag"))
    }

    @Test
    fun theDetailShowsTheContactsCallsFromRoomAndDeleteRemovesItFromTheServer() {
        val phone = "136$tag"
        val start = 1_700_000_000_000L
        // Builds one history row. callState is 0 when there is no answer time and 2 otherwise, and
        // number defaults to the contact's phone.
        fun call(at: Long, out: Boolean, answered: Long?, end: Long, number: String = phone) = CallHistory(localAccountExtn = "1001",
            remoteName = "Ivy", remoteNumber = number, isVideoCall = false, isOutBound = out, callState = if (answered == null) 0 else 2,
            startTime = at, answerTime = answered, endTime = end)
        signIn("alice")
        runBlocking {
            service.addOneContact("""{"name":"Ivy","phone":"$phone"}""".toRequestBody("application/json".toMediaType()))
            DBRepository(AppDatabase.getDatabase(app)).run {
                // Incoming, answered 5 s after start and ended 130 s after start: 125 s from
                // answer to end. The detail shows it as "Incoming | 2 min".
                insertCallHistory(call(start, out = false, answered = start + 5_000, end = start + 130_000))
                // Outgoing and never answered, ended 10 s after start. It is expected as "Outgoing
                // | 0 s", so a call without an answer shows no talk time despite lasting 10 s.
                insertCallHistory(call(start + 60_000, out = true, answered = null, end = start + 70_000))
                // Belongs to "9" plus the phone, a different number. Its 1 s of talk (125,000 to
                // 126,000 ms) must not appear on this contact's detail.
                insertCallHistory(call(start + 120_000, out = true, answered = start + 125_000, end = start + 126_000, number = "9$phone"))
            }
        }
        val home = launchHome("contacts")
        rule.waitForText(phone)
        rule.onNodeWithText(phone).performClick()

        lateinit var info: ContactInfoActivity
        // Robolectric records an activity started from another instead of launching it. The intent
        // Home tried to start is therefore launched here by hand.
        ActivityScenario.launch<ContactInfoActivity>(home.started()).use { scenario ->
            scenario.onActivity { info = it }
            rule.waitForText("Incoming | 2 min")
            rule.onNodeWithText("Outgoing | 0 s").assertExists()
            rule.onNodeWithText("Outgoing | 1 s").assertDoesNotExist() // another number's call
            // The earliest row's start time, formatted the way the detail lists it.
            rule.onNodeWithText(TimeUtil.timeStamp2Date(start, "yyyy-MM-dd HH:mm:ss")).assertExists()
            rule.onNodeWithText("Ivy").assertExists()
            rule.onNodeWithText(text(R.string.btn_delete_contact)).performClick()
            // Deleting finishes the detail. Waiting on isFinishing keeps the server check below
            // from running before the delete has gone out.
            rule.waitUntil(10_000) { info.isFinishing }
        }
        assertEquals(emptyList<String>(), named(phone))
    }

    @Test
    fun deletingSomeoneElsesPublicContactIsRefusedAndTheDetailStays() {
        signIn("bob")
        // bob creates the contact with authority_flag "1". alice then signs in and tries to delete
        // it, which the server must refuse.
        runBlocking { service.addOneContact("""{"name":"Bo","phone":"135$tag","authority_flag":"1"}""".toRequestBody("application/json".toMediaType())) }
        signIn("alice")
        val id = runBlocking { service.getAllContacts().data!! }.first { it.phone == "135$tag" }.id
        // Opens the detail directly with contactId, without passing through Home.
        ActivityScenario.launch<ContactInfoActivity>(Intent(app, ContactInfoActivity::class.java).putExtra("contactId", id)).use { scenario ->
            rule.onNodeWithText(text(R.string.btn_delete_contact)).performClick()
            rule.waitForText(text(R.string.msg_delete_failed))
            // A refused delete must leave the detail open.
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
        assertEquals(listOf("Bo"), named("135$tag"))
    }

    @Test
    fun theTasksListTheirNumbersStopStopsAnInitNumberOnTheServerAndReloadsLeaveTheHeldListsAlone() {
        signIn("alice") // whose menus hold "Call Campaign"
        val home = launchHome("contacts")
        rule.waitForText(text(R.string.title_preview_call_tasks))
        rule.onNodeWithText(text(R.string.title_preview_call_tasks)).performClick()

        val tasks = ActivityScenario.launch<PreviewCallTasksActivity>(home.started())
        rule.waitForText("Renewals")
        rule.waitForText(text(R.string.preview_call_status_done))
        // A reload after a change at the server shows it; the list the screen held keeps its rows.
        lateinit var tasksModel: PreviewCallTasksViewModel
        tasks.onActivity { tasksModel = it.viewModel }
        val held = tasksModel.taskList.value.data
        // Picks the Renewals task out of any task list, so the same lookup works on the held list
        // and on the reloaded one.
        val renewals = { list: List<PreviewCallTaskBean> -> list.first { it.name == "Renewals" } }
        // single() requires Renewals to have exactly one number. Deleting it moves doneTotal from
        // "1/1" to "0/0" after the reload.
        val renewal = runBlocking { service.getPreviewCallTaskNumbers(renewals(held).id).data!! }.single()
        runBlocking { service.deletePreviewCallTaskNumber(renewal.groupId, renewal.id) }
        tasksModel.getPreviewCallTasks()
        rule.waitUntil(10_000) { renewals(tasksModel.taskList.value.data).doneTotal == "0/0" }
        // The held list still reports "1/1", showing that the reload swapped in a new list.
        assertEquals("1/1", renewals(held).doneTotal)

        rule.onNodeWithText("Spring follow-up").performClick()
        // The intent the tasks screen started carries taskId, which is used to read that task's
        // numbers from the server.
        val detail = tasks.started()
        val numbers = { runBlocking { service.getPreviewCallTaskNumbers(detail.getStringExtra("taskId")!!).data!! } }
        // Index of the first number in "init". The same index picks the Stop button, so this
        // relies on the screen listing numbers in the server's order.
        val index = numbers().indexOfFirst { it.callStatus == "init" }
        ActivityScenario.launch<PreviewCallTaskDetailActivity>(detail).use { scenario ->
            rule.waitForText("1004")
            rule.onAllNodesWithText(text(R.string.preview_call_action_stop))[index].performClick()
            rule.waitForText("stop")
            // The server reports the number as stopped, not only the screen.
            assertEquals("stop", numbers()[index].callStatus)

            // Likewise the numbers: one fewer after a delete at the server
            lateinit var model: PreviewCallTaskDetailViewModel
            scenario.onActivity { model = it.viewModel }
            val heldNumbers = model.numberList.value.data
            val size = heldNumbers.size
            // Deletes the number just stopped, through the service, behind the view model's back.
            runBlocking { service.deletePreviewCallTaskNumber(heldNumbers[index].groupId, heldNumbers[index].id) }
            model.getPreviewCallTaskNumbers()
            rule.waitUntil(10_000) { model.numberList.value.data.size == size - 1 }
            // The held list keeps its size while the reloaded list has one number fewer.
            assertEquals(size, heldNumbers.size)
        }
    }

    /**
     * The phone's contacts (Robolectric has none). A query takes a moment: under Robolectric a list
     * that arrives while the dialog's window composes its first frame can be missed.
     */
    class PhoneBook : ContentProvider() {
        /**
         * Rows live in memory for this provider instance, and insert keeps the values exactly as
         * given.
         */
        private val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        /**
         * A null ContentValues makes the insert throw through !!.
         */
        override fun insert(uri: Uri, values: ContentValues?) = uri.also { rows += values!! }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { Thread.sleep(500); rows.forEach { row -> addRow(projection!!.map { row.get(it) }) } }
        /**
         * No MIME type. Update and delete change nothing and report zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
