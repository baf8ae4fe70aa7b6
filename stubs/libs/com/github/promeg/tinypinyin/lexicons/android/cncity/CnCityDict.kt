// Stand-in for TinyPinyin's city lexicon (com.github.promeg:tinypinyin-lexicons-android-cncity): a small
// plain map of city names whose characters read otherwise on their own.
package com.github.promeg.tinypinyin.lexicons.android.cncity

import android.content.Context
import com.github.promeg.pinyinhelper.PinyinMapDict

class CnCityDict private constructor() : PinyinMapDict() {
    override fun mapping(): MutableMap<String, Array<String>> = hashMapOf(
        "重庆" to arrayOf("CHONG", "QING"),
        "长沙" to arrayOf("CHANG", "SHA"),
        "长春" to arrayOf("CHANG", "CHUN"),
        "厦门" to arrayOf("XIA", "MEN"),
        "蚌埠" to arrayOf("BENG", "BU"),
        "六安" to arrayOf("LU", "AN"),
        "乐山" to arrayOf("LE", "SHAN")
    )

    companion object {
        private val instance = CnCityDict()
        fun getInstance(context: Context): CnCityDict = instance
    }
}
