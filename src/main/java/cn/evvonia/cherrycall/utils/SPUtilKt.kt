/*
 * Extension functions read a value using the receiver string as its key, or write the receiver
 * value under a given key, all through SPUtil. The boolean, int and long getters replace SPUtil's
 * null result (before init) with the default. The plain top-level functions repeat these
 * operations for non-extension callers.
 */
package cn.evvonia.cherrycall.utils

fun String.getStringInSp(def: String = ""): String {
    return SPUtil.getString(this, def)
}

fun String.getBooleanInSp(def: Boolean = false): Boolean {
    return SPUtil.getBoolean(this, def) ?: def
}

fun String.getIntInSp(def: Int = 0): Int {
    return SPUtil.getInt(this, def) ?: def
}

fun String.getLongInSp(def: Long = 0): Long {
    return SPUtil.getLong(this, def) ?: def
}

fun Boolean.putInSp(key: String?) {
    SPUtil.putBoolean(key, this)
}

fun String.putInSp(key: String?) {
    SPUtil.putString(key, this)
}

fun Int.putInSp(key: String?) {
    SPUtil.putInt(key, this)
}

fun Long.putInSp(key: String?) {
    SPUtil.putLong(key, this)
}

@JvmName("getStringInSpOf")
fun getStringInSp(key: String, def: String = ""): String = key.getStringInSp(def)

@JvmName("getBooleanInSpOf")
fun getBooleanInSp(key: String, def: Boolean = false): Boolean = key.getBooleanInSp(def)

@JvmName("putInSpOfBoolean")
fun putInSp(value: Boolean, key: String?) = value.putInSp(key)

@JvmName("putInSpOfString")
fun putInSp(value: String, key: String?) = value.putInSp(key)

@JvmName("putInSpOfInt")
fun putInSp(value: Int, key: String?) = value.putInSp(key)

@JvmName("putInSpOfLong")
fun putInSp(value: Long, key: String?) = value.putInSp(key)
