/*
 * Shows a language picker that lists fixed tag/label pairs, marks the one matching LocaleHelper's
 * current tag, and, when a different row is tapped, passes that tag to LocaleHelper.setLanguage
 * and relaunches the app's launcher activity in a fresh task. The selection lives in remembered
 * Compose state seeded once from LocaleHelper, so the check mark moves right away on tap. The back
 * arrow in the top bar finishes the activity, and no dialog or extra state view is drawn.
 */
package cn.evvonia.cherrycall.ui.settings

import androidx.activity.compose.LocalActivity
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.CommonViewModel
import cn.evvonia.cherrycall.utils.LocaleHelper

class LanguageActivity : BaseActivity<CommonViewModel>() {
    /**
     * Nothing in this class reads the view model; it only fills the property BaseActivity
     * declares.
     */
    override val viewModel: CommonViewModel by viewModels()

    @Composable
    override fun InitView() {
        val activity = LocalActivity.current
        // The current tag is read only on first composition. Rows compare against it by exact
        // string equality, so if the stored tag matches no listed tag (for example "en-US"), no
        // row shows a check mark.
        val selected = remember { mutableStateOf(LocaleHelper.getCurrentLanguageTag()) }
        // List order is display order. The first entry's tag is an empty string, paired with the
        // system-language label, and it is handled like any other tag.
        val languages = listOf(
            "" to stringResource(R.string.language_system),
            "zh" to stringResource(R.string.language_zh),
            "en" to stringResource(R.string.language_en),
            "ja" to stringResource(R.string.language_ja),
            "ko" to stringResource(R.string.language_ko)
        )
        Column {
            AppTopBar(
                stringResource(R.string.title_language_settings),
                { finish() }
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.white_background_f5f5f5))
                    .padding(13.dp)
            ) {
                androidx.compose.material3.Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    shadowElevation = 1.dp
                ) {
                    Column {
                        languages.forEachIndexed { index, (tag, label) ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(50.dp)
                                    .padding(horizontal = 13.dp)
                                    .clickable {
                                        // Tapping the row that is already selected does nothing,
                                        // so it neither stores the language again nor restarts the
                                        // app.
                                        if (tag != selected.value) {
                                            selected.value = tag
                                            // This runs before the relaunch intent is built and
                                            // started, so whatever it records is in place when the
                                            // new task's activities are created.
                                            LocaleHelper.setLanguage(tag)
                                            // Restart the app from its launcher entry so the new locale applies everywhere
                                            val intent = activity?.packageManager
                                                ?.getLaunchIntentForPackage(activity.packageName)
                                            // CLEAR_TASK together with NEW_TASK removes every
                                            // activity in the existing task, including this one,
                                            // so the back stack starts over from the launcher
                                            // activity.
                                            intent?.addFlags(
                                                android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                            )
                                            // If the package has no launch intent or no activity
                                            // is available, the language is still set and the
                                            // check mark still moves, but nothing restarts.
                                            if (intent != null && activity != null) {
                                                activity.startActivity(intent)
                                            }
                                        }
                                    },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                androidx.compose.material3.Text(
                                    text = label,
                                    modifier = Modifier.weight(1f),
                                    color = Color(0xFF333333),
                                    fontSize = 14.sp
                                )
                                // The icon and the spacer share a 20dp width, so labels keep the
                                // same width whether or not their row is selected.
                                if (tag == selected.value) {
                                    Icon(
                                        painter = painterResource(id = R.mipmap.icon_selected),
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = Color.Unspecified
                                    )
                                } else {
                                    Spacer(modifier = Modifier.width(20.dp))
                                }
                            }

                            // Dividers go only between rows. With five languages, four dividers
                            // are drawn and none follows the last row.
                            if (index < languages.size - 1) {
                                HorizontalDivider(
                                    modifier = Modifier.fillMaxWidth(),
                                    thickness = 1.dp,
                                    color = colorResource(R.color.gray_F2F4F8)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This screen has no dialogs or overlay state, so the override is left empty.
     */
    @Composable
    override fun DialogOrStateView() {}
}
