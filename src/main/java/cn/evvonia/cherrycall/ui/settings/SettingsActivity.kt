/*
 * Builds a settings screen in Jetpack Compose: two rounded white cards of tappable rows that open
 * other activities, plus a language row showing the current language and a read-only version row.
 * The scan row starts CaptureActivity through an activity-result launcher that is registered when
 * the activity is constructed. That launcher's callback parses the returned Intent with CameraScan
 * and hands any non-empty text to the view model's toast. The class fills in the base activity's
 * abstract members: the view model, InitView for content and DialogOrStateView, which is empty
 * here.
 */
package cn.evvonia.cherrycall.ui.settings

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.CommonViewModel
import cn.evvonia.cherrycall.ui.components.ContentItemView
import cn.evvonia.cherrycall.ui.scan.CaptureActivity
import cn.evvonia.cherrycall.utils.logD
import com.king.camera.scan.CameraScan

class SettingsActivity : BaseActivity<CommonViewModel>() {

    /**
     * Overrides the base class's view model property; viewModels() creates it lazily and keeps the
     * same instance across configuration changes.
     */
    override val viewModel: CommonViewModel by viewModels()

    // Logs a non-empty scan result and shows it as a toast
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // This inner result shadows the ActivityResult, so from here on the name means the
            // parsed scan text, which may be null.
            val result = CameraScan.parseScanResult(result.data)
            // Null and empty strings both skip the log and the toast, so a scan that yields no
            // text looks to the user the same as a cancelled one.
            if (!result.isNullOrEmpty()) {
                // The activity name is passed as the log tag, so these lines can be filtered by
                // screen.
                logD("扫码结果：" + result, "SettingsActivity")
                viewModel.showToastMsg(result)
            }
        }
    }

    /**
     * Reads the current language once per composition, then lays out a top bar over a grey panel
     * holding the two cards; every row's tap is routed through the composition's activity.
     */
    @Composable
    override fun InitView() {
        // LocalActivity.current is nullable, which is why every onClick below goes through ?. and
        // does nothing if no activity is attached.
        val activity = androidx.activity.compose.LocalActivity.current

        // Display name of the current app language
        val currentLanguageTag = cn.evvonia.cherrycall.utils.LocaleHelper.getCurrentLanguageTag()
        // Matching is on exact tags only: "ja" maps to language_ja, while a tag with a region such
        // as "zh-CN", or any other value, falls through to the language_system label.
        val currentLangName = when (currentLanguageTag) {
            "zh" -> stringResource(R.string.language_zh)
            "en" -> stringResource(R.string.language_en)
            "ja" -> stringResource(R.string.language_ja)
            "ko" -> stringResource(R.string.language_ko)
            else -> stringResource(R.string.language_system)
        }

        // Stacks the top bar above the content; neither column scrolls, so all rows have to fit in
        // the screen height.
        Column {
            // Back simply finishes this activity; no result is set for the caller.
            AppTopBar(
                title = stringResource(R.string.title_settings),
                onClickBack = { finish() }
            )

            // The background is applied before the padding, so the grey fills the whole area and
            // the cards sit 13dp in from each edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.white_background_f5f5f5))
                    .padding(13.dp)
            ) {
                // Section 1
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    shadowElevation = 1.dp
                ) {
                    Column {
                        // Every row shares the same 55dp height, 13dp horizontal padding, 16sp
                        // title and 14dp arrow; a new row should copy these so the cards stay
                        // uniform.
                        ContentItemView(
                            modifier = Modifier
                                .height(55.dp)
                                .padding(horizontal = 13.dp),
                            title = stringResource(R.string.settings_sip_account),
                            showArrow = true,
                            titleFontSize = 16.sp,
                            arrowSize = 14.dp,
                            onClick = {
                                activity?.startActivity(Intent(activity, SipAccountActivity::class.java))
                            }
                        )
                        // Dividers sit only between rows, never after the last row of a card, so
                        // adding a row means adding one divider before it.
                        HorizontalDivider(
                            Modifier.fillMaxWidth(),
                            thickness = 1.dp,
                            colorResource(R.color.gray_F2F4F8)
                        )
                        // Unlike the other rows, this one goes through scanLauncher instead of
                        // startActivity, so the scanner's result comes back to the callback
                        // defined at the top of the class.
                        ContentItemView(
                            modifier = Modifier
                                .height(55.dp)
                                .padding(horizontal = 13.dp),
                            title = stringResource(R.string.settings_scan_add_account),
                            showArrow = true,
                            titleFontSize = 16.sp,
                            arrowSize = 14.dp,
                            onClick = {
                                activity?.let { scanLauncher.launch(Intent(it, CaptureActivity::class.java)) }
                            }
                        )
                        HorizontalDivider(
                            Modifier.fillMaxWidth(),
                            thickness = 1.dp,
                            colorResource(R.color.gray_F2F4F8)
                        )
                        // Opens the call translation screen with a bare Intent that carries no
                        // extras.
                        ContentItemView(
                            modifier = Modifier
                                .height(55.dp)
                                .padding(horizontal = 13.dp),
                            title = stringResource(R.string.settings_call_translation),
                            showArrow = true,
                            titleFontSize = 16.sp,
                            arrowSize = 14.dp,
                            onClick = {
                                activity?.startActivity(Intent(activity, CallTranslationActivity::class.java))
                            }
                        )
                    }
                }

                // The 10dp gap separates the two cards; each card keeps its own shadow and rounded
                // corners.
                Spacer(Modifier.height(10.dp))

                // Section 2
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    shadowElevation = 1.dp
                ) {
                    Column {
                        // Opens the about screen with a bare Intent, like the other navigation
                        // rows.
                        ContentItemView(
                            modifier = Modifier
                                .height(55.dp)
                                .padding(horizontal = 13.dp),
                            title = stringResource(R.string.settings_about_us),
                            showArrow = true,
                            titleFontSize = 16.sp,
                            arrowSize = 14.dp,
                            onClick = {
                                activity?.startActivity(Intent(activity, AboutMeActivity::class.java))
                            }
                        )
                        HorizontalDivider(
                            Modifier.fillMaxWidth(),
                            thickness = 1.dp,
                            colorResource(R.color.gray_F2F4F8)
                        )
                        ContentItemView(
                            modifier = Modifier
                                .height(55.dp)
                                .padding(horizontal = 13.dp),
                            title = stringResource(R.string.settings_privacy_policy),
                            showArrow = true,
                            titleFontSize = 16.sp,
                            arrowSize = 14.dp,
                            onClick = {
                                activity?.let {
                                    // The privacy row is the only one that passes data: a URL and
                                    // a title go in as extras under plain string keys.
                                    val intent = Intent(it, WebViewActivity::class.java)
                                    intent.putExtra("WebViewUrl", "https://docs.vendor.example/privacy/app")
                                    // The title is resolved with it.getString at tap time, so it
                                    // follows whatever locale the activity has then.
                                    intent.putExtra("WebViewTitle", it.getString(R.string.title_privacy_policy))
                                    it.startActivity(intent)
                                }
                            }
                        )
                        HorizontalDivider(
                            Modifier.fillMaxWidth(),
                            thickness = 1.dp,
                            colorResource(R.color.gray_F2F4F8)
                        )

                        // This row alone shows a value next to its title: the language name worked
                        // out at the top of InitView.
                        ContentItemView(
                            modifier = Modifier
                                .height(55.dp)
                                .padding(horizontal = 13.dp),
                            title = stringResource(R.string.settings_language),
                            value = currentLangName,
                            showArrow = true,
                            titleFontSize = 16.sp,
                            valueFontSize = 14.sp,
                            arrowSize = 14.dp,
                            onClick = {
                                activity?.startActivity(Intent(activity, cn.evvonia.cherrycall.ui.settings.LanguageActivity::class.java))
                            }
                        )
                        HorizontalDivider(
                            Modifier.fillMaxWidth(),
                            thickness = 1.dp,
                            colorResource(R.color.gray_F2F4F8)
                        )
                        // This row has no click handler and no trailing arrow, so it is
                        // display-only. Its value is a literal rather than read from package info,
                        // so it has to be updated by hand on each release.
                        ContentItemView(
                            modifier = Modifier
                                .height(55.dp)
                                .padding(horizontal = 13.dp),
                            title = stringResource(R.string.settings_version),
                            value = "v1.6.6",
                            titleFontSize = 16.sp,
                            valueFontSize = 14.sp
                        )
                    }
                }
            }
        }
    }

    /**
     * Wraps InitView in the app theme for the Android Studio preview; with no hosting activity,
     * the row taps would have nothing to navigate from.
     */
    @Preview(showSystemUi = true)
    @Composable
    fun PreviewInitView() {
        cn.evvonia.cherrycall.ui.theme.CherryCallTheme {
            InitView()
        }
    }

    @Composable
    override
    /**
     * Left empty because this screen shows no dialogs or extra state views of its own.
     */
    fun DialogOrStateView() {
    }
}
