// Stand-in for MMKV (com.tencent:mmkv), whose native code can't load on the JVM: only the members the app
// calls, handing each on to Android's SharedPreferences under the same id.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String?, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String?, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String?, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String?, value: Float): Boolean = prefs.edit().putFloat(key, value).commit()
    fun encode(key: String?, value: Long): Boolean = prefs.edit().putLong(key, value).commit()
    fun encode(key: String?, value: Double): Boolean = encode(key, value.toRawBits())
    fun encode(key: String?, value: Set<String?>?): Boolean = prefs.edit().putStringSet(key, value).commit()

    fun decodeString(key: String?, def: String?): String? = prefs.getString(key, def)
    fun decodeBool(key: String?, def: Boolean): Boolean = prefs.getBoolean(key, def)
    fun decodeInt(key: String?, def: Int): Int = prefs.getInt(key, def)
    fun decodeLong(key: String?, def: Long): Long = prefs.getLong(key, def)
    fun decodeDouble(key: String?, def: Double): Double =
        if (prefs.contains(key)) Double.fromBits(prefs.getLong(key, 0L)) else def

    fun getStringSet(key: String?, def: Set<String?>?): Set<String?>? = prefs.getStringSet(key, def)
    fun contains(key: String?): Boolean = prefs.contains(key)
    fun allKeys(): Array<String> = prefs.all.keys.toTypedArray()
    fun remove(key: String?): SharedPreferences.Editor = prefs.edit().remove(key).also { it.commit() }
    fun clear(): SharedPreferences.Editor = prefs.edit().clear().also { it.commit() }

    companion object {
        private var context: Context? = null

        /** Returns the storage root, as MMKV does; null when there is no context. */
        fun initialize(context: Context): String? {
            this.context = context.applicationContext ?: context
            // This stub returns the app's files directory itself, unlike MMKV, whose initialize
            // returns an "mmkv" folder inside it. The values are kept in SharedPreferences files,
            // not under that path.
            return this.context?.filesDir?.absolutePath
        }

        fun mmkvWithID(id: String): MMKV =
            MMKV(checkNotNull(context) { "MMKV.initialize not called" }.getSharedPreferences(id, Context.MODE_PRIVATE))
    }
}
