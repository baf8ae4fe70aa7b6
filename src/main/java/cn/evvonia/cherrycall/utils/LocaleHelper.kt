/*
 * Stores a user-chosen language tag in MMKV and, when one is stored, returns a Context whose
 * configuration uses that locale; an empty tag keeps the system language.
 */
package cn.evvonia.cherrycall.utils

import android.content.Context
import android.content.res.Configuration
import com.tencent.mmkv.MMKV
import java.util.Locale

/**
 * 自定义语言切换：从 MMKV 读取用户选择的语言并注入 Context，支持 App 内强制切换语言。
 */
object LocaleHelper {
    private const val MMKV_NAME = "CherryCall"
    private const val KEY_LANGUAGE = "app_language"

    fun applyLocale(context: Context): Context {
        MMKV.initialize(context)
        val language = MMKV.mmkvWithID(MMKV_NAME).decodeString(KEY_LANGUAGE, "") ?: ""
        if (language.isEmpty()) return context
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * This only stores the tag, which takes effect on the next applyLocale call, and it assumes
     * MMKV was already initialized.
     */
    fun setLanguage(tag: String) {
        MMKV.mmkvWithID(MMKV_NAME).encode(KEY_LANGUAGE, tag)
    }

    fun getCurrentLanguageTag(): String {
        return MMKV.mmkvWithID(MMKV_NAME).decodeString(KEY_LANGUAGE, "") ?: ""
    }
}
