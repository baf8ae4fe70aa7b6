// Stand-in for TinyPinyin (com.github.promeg:tinypinyin), which is not served: only the members the app
// calls, handing each character on to pinyin4j. Uppercase pinyin without tones, as TinyPinyin gives;
// words of the configured dictionaries take priority when a string is converted.
package com.github.promeg.pinyinhelper

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object Pinyin {
    class Config internal constructor() {
        internal val dicts = ArrayList<PinyinMapDict>()
        fun with(dict: PinyinMapDict): Config = apply { dicts.add(dict) }
    }

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.UPPERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    @Volatile
    private var words: Map<String, Array<String>> = emptyMap()

    fun newConfig(): Config = Config()

    fun init(config: Config) {
        words = config.dicts.fold(HashMap()) { all, dict -> all.apply { putAll(dict.mapping()) } }
    }

    fun isChinese(c: Char): Boolean = c == '〇' || (c in '\u4E00'..'\u9FA5' && readings(c) != null)

    /** A Chinese character's first reading, any other character as it is. */
    fun toPinyin(c: Char): String = if (c == '〇') "LING" else readings(c)?.first() ?: c.toString()

    /** Longest dictionary word first at each position, otherwise one character; parts joined by separator. */
    fun toPinyin(str: String, separator: String): String {
        val parts = ArrayList<String>()
        val longest = words.keys.maxOfOrNull { it.length } ?: 0
        var i = 0
        while (i < str.length) {
            val word = (minOf(longest, str.length - i) downTo 1).map { str.substring(i, i + it) }.firstOrNull { it in words }
            if (word != null) parts.addAll(words.getValue(word)) else parts.add(toPinyin(str[i]))
            i += word?.length ?: 1
        }
        return parts.joinToString(separator)
    }

    private fun readings(c: Char): Array<String>? =
        PinyinHelper.toHanyuPinyinStringArray(c, format)?.takeIf { it.isNotEmpty() }
}
