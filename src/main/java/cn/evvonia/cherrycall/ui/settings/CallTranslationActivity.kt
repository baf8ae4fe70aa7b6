/*
 * A settings screen for call translation, with one switch that turns the feature on and two
 * dropdowns that pick the user's language and the other party's language. Starting values are read
 * once from CallTranslationUtil into remembered Compose state. Each change updates that state
 * first and then saves the new value with putInSp under a fixed key. LanguageSelectItem shows
 * localized labels in a CustomSpinner and maps the picked label back to its language code before
 * passing it on.
 */
package cn.evvonia.cherrycall.ui.settings

import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.CommonViewModel
import cn.evvonia.cherrycall.ui.components.ContentItemView
import cn.evvonia.cherrycall.ui.components.CustomSpinner
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.CallTranslationUtil
import cn.evvonia.cherrycall.utils.putInSp
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class CallTranslationActivity : Hilt_CallTranslationActivity<CommonViewModel>() {

    /**
     * viewModels() creates the CommonViewModel lazily on first access and scopes it to this
     * activity, so it outlives configuration changes.
     */
    override val viewModel: CommonViewModel by viewModels()

    @Composable
    override fun InitView() {
        // The saved values are read only on first composition, because remember keeps them after
        // that. A saved value that changes somewhere else does not refresh these fields while the
        // screen stays composed.
        var translationEnabled by remember { mutableStateOf(CallTranslationUtil.isEnabled()) }
        var myLang by remember { mutableStateOf(CallTranslationUtil.myLang()) }
        var otherLang by remember { mutableStateOf(CallTranslationUtil.otherLang()) }

        Column {
            // The back action closes this activity with finish(), and no result is returned.
            AppTopBar(stringResource(R.string.title_call_translation), onClickBack = { finish() })

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.white_background_f5f5f5))
                    .padding(13.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    shadowElevation = 1.dp
                ) {
                    Column {
                        // The callback sets the local state before saving, so the switch flips at
                        // once. The key is a string literal, and each setting on this screen has
                        // its own key.
                        ContentItemView(
                            modifier = Modifier
                                .height(55.dp)
                                .padding(horizontal = 13.dp),
                            title = stringResource(R.string.translation_enable_call),
                            checked = translationEnabled,
                            switchSize = 26.dp,
                            titleFontSize = 16.sp,
                            onCheckedChange = { translationEnabled = it; putInSp(it, "CALL_TRANSLATION_ENABLED") }
                        )
                        HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = colorResource(R.color.gray_F2F4F8))
                        // The two language rows are separate, and nothing here stops both rows
                        // from holding the same code.
                        LanguageSelectItem(
                            title = stringResource(R.string.translation_my_language),
                            selectedLang = myLang,
                            onLangSelected = { myLang = it; putInSp(it, "CALL_TRANSLATION_MY_LANG") }
                        )
                        HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = colorResource(R.color.gray_F2F4F8))
                        LanguageSelectItem(
                            title = stringResource(R.string.translation_other_language),
                            selectedLang = otherLang,
                            onLangSelected = { otherLang = it; putInSp(it, "CALL_TRANSLATION_OTHER_LANG") }
                        )
                    }
                }
            }
        }
    }

    /**
     * The screen has no dialogs or extra state views, so this override draws nothing.
     */
    @Composable
    override fun DialogOrStateView() {}

    @Composable
    fun PreviewInitView() {
        // Renders the same InitView inside the app theme, so it reads and shows the saved values
        // the same way the live screen does.
        CherryCallTheme { InitView() }
    }

    /**
     * Shows a title on the left and a fixed-width spinner on the right. The spinner lists labels,
     * not codes, so the value that comes back has to be looked up again in langOptions.
     */
    @Composable
    private fun LanguageSelectItem(
        title: String,
        selectedLang: String,
        onLangSelected: (String) -> Unit
    ) {
        // Pairs of language code and its localized label
        val langOptions = CallTranslationUtil.languageOptions.map { (code, resId) ->
            code to stringResource(resId)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .padding(horizontal = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(R.color.black_4C5061),
                fontSize = 16.sp,
                lineHeight = 16.sp
            )
            // The weighted spacer fills the free width, which keeps the spinner against the right
            // edge of the row.
            Spacer(Modifier.weight(1f))

            // A saved code that matches no option falls back to "" and shows no label. For
            // example, with options ("en", "English") and ("zh", "Chinese"), the saved code "zh"
            // shows "Chinese".
            val selectedLabel = langOptions.find { it.first == selectedLang }?.second ?: ""
            val labelList = langOptions.map { it.second }

            // The selected label is turned back into a code by matching it against langOptions, so
            // picking "Chinese" calls onLangSelected("zh"). If two codes share a label, find
            // returns the first one. A label with no match makes no callback.
            CustomSpinner(
                modifier = Modifier
                    .width(140.dp)
                    .height(36.dp),
                selectedContent = selectedLabel,
                options = labelList,
                placeholder = "",
                fontSize = 14.sp,
                onOptionSelected = { label ->
                    langOptions.find { it.second == label }?.first?.let { onLangSelected(it) }
                }
            )
        }
    }
}
