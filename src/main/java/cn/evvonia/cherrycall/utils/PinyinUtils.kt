/*
 * Wraps the Pinyin library: init registers the city dictionary plus a "知了" entry for later
 * conversions, after which single characters or whole strings are converted to pinyin.
 */
package cn.evvonia.cherrycall.utils

import android.content.Context
import com.github.promeg.pinyinhelper.Pinyin
import com.github.promeg.pinyinhelper.PinyinMapDict
import com.github.promeg.tinypinyin.lexicons.android.cncity.CnCityDict

//传入拼音词典 更好的识别"知了"，"了"读作"liao".
object PinyinUtils {
    
    /**
     * 初始化拼音库
     */
    fun init(context: Context) {
        // 配置扩展的多音字词典（城市词典 + 自定义词）
        Pinyin.init(Pinyin.newConfig()
            .with(object : PinyinMapDict() {
                override fun mapping(): Map<String, Array<String>> {
                    val cd = CnCityDict.getInstance(context)
                    val mapdict = cd.mapping()
                    // Word entries map each character to one uppercase reading, here ZHI and LIAO
                    // in order.
                    mapdict.put("知了", arrayOf("ZHI", "LIAO"))
                    return mapdict
                }
            }))

    }
    
    /**
     * 将汉字转换为拼音
     */
    fun toPinyin(char: Char): String {
        return Pinyin.toPinyin(char)
    }

    /**
     * 判断是否是汉字。
     */
    fun isChinese(char: Char): Boolean {
        return Pinyin.isChinese(char)
    }

    /**
     * 将汉字转换为拼音, 有空格分割
     */
    public fun toPinyin(text: String): String {
        // Joins each character's result with a single space.
        return Pinyin.toPinyin(text, " ")
    }
}
