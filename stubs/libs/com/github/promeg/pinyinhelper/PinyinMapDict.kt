// Stand-in for TinyPinyin's PinyinMapDict (com.github.promeg:tinypinyin): a word → readings dictionary.
package com.github.promeg.pinyinhelper

abstract class PinyinMapDict {
    abstract fun mapping(): Map<String, Array<String>>
}
