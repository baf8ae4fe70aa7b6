/*
 * Places an outgoing call from CallActivity to a baresip far end and checks live translation.
 * Baresip's output is searched from a recorded offset for both language headers. Baresip then
 * accepts, and the call's channel uuid is looked up through the Retrofit service. One caption per
 * language is pushed to StubServer. Finally the translation panel is opened, and the screen
 * positions of the two captions are compared.
 */
package cn.evvonia.cherrycall.ui.meeting

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import androidx.compose.ui.test.*
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.testing.AppTest
import cn.evvonia.cherrycall.testing.SipFarEnd
import cn.evvonia.cherrycall.testing.SipFarEnd.awaitOut
import cn.evvonia.cherrycall.testing.SipFarEnd.baresip
import cn.evvonia.cherrycall.testing.SipFarEnd.until
import cn.evvonia.cherrycall.testing.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live translation (on by default: mine zh_CN, theirs en_US) on a call to baresip, captions from the stand-in's Verto. */
@RunWith(RobolectricTestRunner::class)
class CallTranslationTest : AppTest() {
    /** Hands a caption to the stand-in (its /admin/captions) until a subscriber of the call's channel gets it. */
    private fun caption(uuid: String, language: String, text: String) = until("'$text' delivered") {
        // A new connection is made on each attempt, since until reruns the whole block and an
        // HttpURLConnection is used for one request only.
        val c = URL("https://127.0.0.1:${StubServer.port}/admin/captions").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(JSONObject(mapOf("uuid" to uuid, "language" to language, "text" to text)).toString().toByteArray()) }
        // optInt yields 0 when the key is missing, so a reply without a delivered count counts as
        // not yet delivered, and until tries again.
        JSONObject(c.inputStream.bufferedReader().readText()).optInt("delivered") > 0
    }

    @Test
    fun theCallCarriesTheLanguagesAndCaptionsOnItsChannelShowOwnAndOtherSideApart() {
        val ua = SipFarEnd.appUa()
        logIn("alice", "alice-pass")
        SipManager.currentUa = ua // as the dial pad leaves it
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // Only output after this offset is searched, so headers printed by earlier calls in the
        // same baresip process cannot satisfy the two waits below.
        val mark = baresip.out.length
        val call = open<CallActivity>(Intent(app, CallActivity::class.java).putExtra("remoteNumber", "1002"))
        awaitOut(baresip, "X-My-Lang: zh_CN", mark)
        awaitOut(baresip, "X-Other-Lang: en_US", mark)
        baresip.send("/accept")
        // single() fails unless exactly one channel links 1001 and 1002, and each !! fails if the
        // reply carries no list or no uuid.
        val uuid = runBlocking { CherryCallRetrofitClient.service.fetchChannelUuids("1001", "1002") }.uuids!!.single().uuid!!
        caption(uuid, "en_US", "早上好 | Good morning") // mine, in their language
        caption(uuid, "zh_CN", "How are you | 你好吗")
        unlabelled(2).performClick() // the translation button
        shown(hasText("Live translation"))
        // useUnmergedTree reaches the text node itself; each search uses only the part after the
        // bar in the caption sent above, for example "Good morning" from "早上好 | Good morning".
        val mine = compose.onNodeWithText("Good morning", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val theirs = compose.onNodeWithText("你好吗", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        // Both edges of the own caption must lie further right than the other side's, so captions
        // laid out the same way fail; the bounds go into the failure message.
        assertTrue("$mine $theirs", mine.right > theirs.right && mine.left > theirs.left)

        baresip.send("/hangup")
        finishing(call)
    }
}
