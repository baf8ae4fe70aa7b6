/*
 * Reads call-translation settings from stored preferences, falling back to defaults when a value
 * is missing, and lists the language choices for a picker.
 */
package cn.evvonia.cherrycall.utils

import cn.evvonia.cherrycall.R

object CallTranslationUtil {
    const val LANG_ZH_CN = "zh_CN"
    const val LANG_EN_US = "en_US"

    /**
     * Each pair maps a stored language code to the string resource shown for it.
     */
    val languageOptions: List<Pair<String, Int>> = listOf(
        LANG_ZH_CN to R.string.language_zh,
        LANG_EN_US to R.string.language_en_zh
    )

    /**
     * The fallback true means translation counts as on until a value is stored.
     */
    fun isEnabled(): Boolean =
        getBooleanInSp(CherryCallConstants.CALL_TRANSLATION_ENABLED, true)

    fun myLang(): String =
        getStringInSp(CherryCallConstants.CALL_TRANSLATION_MY_LANG, LANG_ZH_CN)

    fun otherLang(): String =
        getStringInSp(CherryCallConstants.CALL_TRANSLATION_OTHER_LANG, LANG_EN_US)
}
