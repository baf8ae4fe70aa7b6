/*
 * Checks that PinyinUtils, once given the Robolectric application context, tells Chinese
 * characters from Latin ones and turns characters and words into upper-case pinyin. It also checks
 * that sorting mixed Chinese and Latin names by that pinyin puts them in alphabetical order.
 */
package cn.evvonia.cherrycall.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PinyinUtilsTest {

    @Test
    fun namesSortByTheirPinyinAndTheDictionaryWordsWin() {
        PinyinUtils.init(ApplicationProvider.getApplicationContext())

        assertTrue(PinyinUtils.isChinese('张'))
        assertFalse(PinyinUtils.isChinese('A'))
        assertEquals("ZHANG", PinyinUtils.toPinyin('张'))
        // Whole words are checked as well as single characters: 重庆 must read CHONG QING.
        assertEquals("ZHI LIAO", PinyinUtils.toPinyin("知了"))
        assertEquals("CHONG QING", PinyinUtils.toPinyin("重庆"))

        val names = listOf("王五", "Bob", "李四", "张三")
        val sorted = names.sortedBy { PinyinUtils.toPinyin(it) }
        // Latin text keeps its case and gains spaces between letters, so Bob reads "B o b", and
        // its 'B' still sorts ahead of L, W and Z.
        assertEquals(listOf("B o b", "LI SI", "WANG WU", "ZHANG SAN"), sorted.map { PinyinUtils.toPinyin(it) })
        assertEquals(listOf('B', 'L', 'W', 'Z'), sorted.map { PinyinUtils.toPinyin(it).first() })
    }
}
