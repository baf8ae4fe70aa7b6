package cn.evvonia.cherrycall.ui.contacts

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.testing.launchHome
import cn.evvonia.cherrycall.testing.signIn
import cn.evvonia.cherrycall.testing.waitForText
import kotlinx.coroutines.runBlocking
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

/** The contacts tab against the platform stand-in: the phone book, adding and syncing contacts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ContactsRouteTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tag = (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    private fun text(id: Int) = app.getString(id)
    private fun onServer() = runBlocking { CherryCallRetrofitClient.service.getAllContacts().data!! }

    @Test
    fun thePhoneBookIsSortedByPinyinAndAddPostsAContactButNotANamelessOne() {
        signIn("alice")
        launchHome("contacts").use { home ->
            rule.waitForText("13800000004")
            rule.onNodeWithText(text(R.string.btn_add_contact)).performClick()
            val (name, phone) = rule.onAllNodes(hasSetTextAction()).let { it[0] to it[1] }
            phone.performTextInput("139$tag")
            rule.onNodeWithText(text(R.string.btn_confirm)).performClick()
            rule.waitForText(text(R.string.msg_add_failed))
            assertFalse(onServer().any { it.phone == "139$tag" })

            name.performTextInput("阿明")
            rule.onNodeWithText(text(R.string.btn_confirm)).performClick()
            rule.waitForText(text(R.string.label_gender), present = false)
            rule.waitForText("139$tag")
            assertEquals(listOf("阿明"), onServer().filter { it.phone == "139$tag" }.map { it.name })
            // A MING sorts before "B o b", which sorts before "D o r a", whatever the server's order.
            home.onActivity { activity ->
                val phones = activity.viewModel.contactsList.value.data.map { it.phone }
                assertTrue(phones.toString(), phones.indexOf("139$tag") in 0 until phones.indexOf("1002"))
                assertTrue(phones.toString(), phones.indexOf("1002") < phones.indexOf("13800000004"))
            }
        }
    }

    @Test
    fun syncAddsTheChosenPhoneContactWithItsNumberWithoutSpacesOrDashes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        app.contentResolver.insert(Phone.CONTENT_URI, contentValuesOf(Phone.DISPLAY_NAME to "Kim $tag", Phone.NUMBER to "137 ${tag.take(4)}-${tag.drop(4)}"))
        signIn("alice")
        launchHome("contacts").use {
            rule.onNodeWithText(text(R.string.btn_sync_contacts)).performClick()
            rule.waitForText("Kim $tag")
            rule.onNodeWithText("Kim $tag").performClick()
            rule.onNodeWithText(text(R.string.btn_confirm)).performClick()
            rule.waitForText("137$tag")
        }
        assertEquals(listOf("Kim $tag"), onServer().filter { it.phone == "137$tag" }.map { it.name })
    }

    /**
     * The phone's contacts, which Robolectric does not provide: Phone rows as inserted. A query
     * answers after a moment, as on a device: under Robolectric a list that arrives while the
     * dialog's window is still composing its first frame can be missed by the test's recomposer.
     */
    class PhoneBook : ContentProvider() {
        private val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?) = uri.also { rows += values!! }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { Thread.sleep(500); rows.forEach { row -> addRow(projection!!.map { row.get(it) }) } }
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
