/*
 * Checks the settings screen's rows and the screens they open, using a Compose rule that attaches
 * to whichever activity is launched. Labels come from text(), which builds a configuration context
 * for a chosen locale, so one resource can be read in English and in Japanese. openFromSettings
 * launches settings, taps a row and returns the intent that was started. Each test launches that
 * intent itself with ActivityScenario, since Robolectric records started activities without
 * running them. The tests cover translation settings, app language with restart, the privacy page
 * and the scanner's result.
 */
package cn.evvonia.cherrycall.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.login.LoginActivity
import cn.evvonia.cherrycall.ui.scan.CaptureActivity
import cn.evvonia.cherrycall.utils.CallTranslationUtil
import com.king.camera.scan.CameraScan
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The settings rows and the screens they open. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * English by default, so label lookups do not follow the app's own locale, which the language
     * test changes.
     */
    private fun text(id: Int, locale: Locale = Locale.ENGLISH): String =
        app.createConfigurationContext(Configuration().apply { setLocale(locale) }).getString(id)
    private fun tap(label: String) = compose.onNodeWithText(label).performClick()
    /**
     * Restricting the match to nodes under a popup picks the dropdown entry rather than the field
     * that already shows the same text.
     */
    private fun pick(option: String) = compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()

    /** Opens settings, taps the row titled [row] and hands back what it started. */
    private fun openFromSettings(row: Int): Intent {
        var started: Intent? = null
        ActivityScenario.launch(SettingsActivity::class.java).use { settings ->
            tap(text(row))
            // The intent is read inside onActivity while the scenario is still open;
            // nextStartedActivity removes what it returns, so a second read gets the next intent
            // or null.
            settings.onActivity { started = shadowOf(it).nextStartedActivity }
        }
        // Throws a NullPointerException if the tap started nothing.
        return started!!
    }

    private fun ActivityScenario<*>.nextStarted(): Intent? {
        var started: Intent? = null
        onActivity { started = shadowOf(it).nextStartedActivity }
        return started
    }

    @Test
    fun translationSwitchAndLanguagesAreSavedForTheCall() {
        ActivityScenario.launch<Activity>(openFromSettings(R.string.settings_call_translation)).use {
            // The clickable child of the row labelled with the enable text; the test expects this
            // single tap to turn translation off.
            compose.onNode(hasClickAction() and hasParent(hasText(text(R.string.translation_enable_call)))).performClick()
            tap(text(R.string.language_zh))                      // my language: 中文 → English
            pick(text(R.string.language_en_zh))
            // Index 1 because, after the first pick, the my-language field shows the English label
            // too, so the other-language field is the second match.
            compose.onAllNodesWithText(text(R.string.language_en_zh))[1].performClick() // other: English → 中文
            pick(text(R.string.language_zh))
        }
        // Read after the scenario has closed, so the values come from what CallTranslationUtil
        // persisted, not from the screen.
        assertFalse(CallTranslationUtil.isEnabled())
        assertEquals(CallTranslationUtil.LANG_EN_US, CallTranslationUtil.myLang())
        assertEquals(CallTranslationUtil.LANG_ZH_CN, CallTranslationUtil.otherLang())
    }

    @Test
    fun aChosenLanguageRestartsTheAppInItAndFollowSystemClearsIt() {
        val languages = openFromSettings(R.string.settings_language)
        var restart: Intent? = null
        ActivityScenario.launch<Activity>(languages).use {
            tap(text(R.string.language_ja))
            restart = it.nextStarted()
        }
        assertEquals(LoginActivity::class.java.name, restart!!.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the login screen replaces the task instead of
        // stacking on top of settings.
        assertTrue(restart!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        ActivityScenario.launch<Activity>(restart).use {
            compose.onNodeWithText(text(R.string.title_privacy_guide, Locale.JAPANESE)).assertExists()
        }
        // Guards the check below, since finding the title would prove nothing if Japanese had no
        // title of its own.
        assertNotEquals(text(R.string.title_settings), text(R.string.title_settings, Locale.JAPANESE))
        ActivityScenario.launch(SettingsActivity::class.java).use {
            compose.onNodeWithText(text(R.string.title_settings, Locale.JAPANESE)).assertExists()
        }

        ActivityScenario.launch<Activity>(languages).use {
            // Looked up in Japanese because the app still shows Japanese at this point.
            tap(text(R.string.language_system, Locale.JAPANESE))
        }
        ActivityScenario.launch(SettingsActivity::class.java).use {
            // Back in English, with the language row showing the follow-system label.
            compose.onNodeWithText(text(R.string.title_settings)).assertExists()
            compose.onNodeWithText(text(R.string.language_system)).assertExists()
        }
    }

    @Test
    fun privacyRowOpensThePolicyPage() {
        val intent = openFromSettings(R.string.settings_privacy_policy)
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        ActivityScenario.launch<Activity>(intent).use { page ->
            compose.onNodeWithText(text(R.string.title_privacy_policy)).assertExists()
            page.onActivity {
                // webView(), defined at the end of this class, searches the decor view tree for
                // the page's WebView.
                val web = it.window.decorView.webView()!!
                // lastLoadedUrl is Robolectric's record of the last loadUrl call; no page is
                // fetched.
                assertEquals("https://docs.vendor.example/privacy/app", shadowOf(web).lastLoadedUrl)
            }
        }
    }

    @Test
    fun scanRowOpensTheScannerAndShowsTheCodeItReturns() {
        ActivityScenario.launch(SettingsActivity::class.java).use { settings ->
            tap(text(R.string.settings_scan_add_account))
            var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            // The scanner is started for a result, so it is recorded in
            // nextStartedActivityForResult and not in nextStartedActivity.
            settings.onActivity { request = shadowOf(it).nextStartedActivityForResult }
            assertEquals(CaptureActivity::class.java.name, request!!.intent.component!!.className)

            // The scanner is launched on its own only to check that it stays open and inflates the
            // library's preview view.
            ActivityScenario.launch<Activity>(request!!.intent).use { scanner ->
                scanner.onActivity {
                    assertFalse(it.isFinishing)
                    assertNotNull(it.findViewById<View>(com.king.camera.scan.R.id.previewView))
                }
            }
            settings.onActivity {
                // The result is handed to settings as if the scanner had returned it, with the
                // scanned address under the library's SCAN_RESULT key.
                shadowOf(it).receiveResult(request!!.intent, Activity.RESULT_OK,
                    Intent().putExtra(CameraScan.SCAN_RESULT, "sip:39104@cherry.test"))
            }
            compose.waitUntil(5_000) {
                // The main looper is idled on every poll, so work posted after the result reaches
                // Compose; the wait gives up after 5 000 ms.
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodesWithText("sip:39104@cherry.test").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /**
     * Depth first: returns the view itself if it is a WebView, otherwise the first WebView found
     * among its children in index order, or null.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }
}
