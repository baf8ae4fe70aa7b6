/*
 * Keeps one MMKV store in a private field and offers typed put and get calls on it. init must run
 * first: until it sets the store, every call does nothing and returns null, except getString,
 * which returns the default. Put methods encode into MMKV. Get methods decode with a fallback
 * value.
 */
package cn.evvonia.cherrycall.utils

import android.content.Context
import android.content.SharedPreferences
import com.tencent.mmkv.MMKV

object SPUtil {
    private var mmkv: MMKV? = null

    /**
     * The named store opens only if MMKV.initialize returns non-null. On failure the field keeps
     * its previous value and an error is logged.
     */
    fun init(name: String, context: Context) {
        val ref = MMKV.initialize(context)
        if (ref != null) {
            mmkv = MMKV.mmkvWithID(name)
        } else {
            logE("mmkv init failed")
        }
    }

    fun clear(): SharedPreferences.Editor? {
        return mmkv?.clear()
    }

    fun allKeys(): Array<out String>? {
        return mmkv?.allKeys()
    }

    /**
     * Each value is matched by its runtime type to an encode overload. A null value or any other
     * type throws UnsupportedOperationException, and entries encoded before it stay stored.
     */
    fun putMap(map: Map<String?, Any?>) {
        for (key in map.keys) {
            val value = map[key]
            if (value is String) {
                mmkv?.encode(key, value)
            } else if (value is Boolean) {
                mmkv?.encode(key, value)
            } else if (value is Int) {
                mmkv?.encode(key, value)
            } else if (value is Float) {
                mmkv?.encode(key, value)
            } else if (value is Long) {
                mmkv?.encode(key, value)
            } else if (value is Double) {
                mmkv?.encode(key, value)
            } else {
                throw UnsupportedOperationException("parameter Unsupported type!")
            }
        }
    }

    /**
     * Every value, null included, goes to the String encode overload without any type check.
     */
    fun putStringMap(map: HashMap<String?, String?>) {
        for (key in map.keys) {
            val value = map[key]
            mmkv?.encode(key, value)
        }
    }

    fun contains(key: String?): Boolean? {
        return mmkv?.contains(key)
    }

    fun putString(key: String?, value: String?): Boolean? {
        return mmkv?.encode(key, value)
    }

    /**
     * A stored empty or blank value counts as missing. For example, a stored "  " with def "x"
     * returns "x".
     */
    fun getString(key: String?, def: String = ""): String {
        var ref: String = def
        val value = mmkv?.decodeString(key, def)
        if (!value.isNullOrBlank()) {
            ref = value
        }
        return ref
    }

    fun putDouble(key: String?, value: Double): Boolean? {
        return mmkv?.encode(key, value)
    }

    fun getDouble(key: String?, value: Double = 0.0): Double? {
        return mmkv?.decodeDouble(key, value)
    }

    fun putInt(key: String?, value: Int): Boolean? {
        return mmkv?.encode(key, value);
    }

    fun getInt(key: String?, def: Int = 0): Int? {
        return mmkv?.decodeInt(key, def)
    }

    fun putBoolean(key: String?, value: Boolean): Boolean? {
        return mmkv?.encode(key, value)
    }

    fun getBoolean(key: String?, defValue: Boolean = false): Boolean? {
        return mmkv?.decodeBool(key, defValue)
    }

    fun putLong(key: String?, value: Long): Boolean? {
        return mmkv?.encode(key, value)
    }

    fun getLong(key: String?, defValue: Long = 0L): Long? {
        return mmkv?.decodeLong(key, defValue)
    }

    /**
     * The default passed is null, so a missing key gives null.
     */
    fun getStringSet(key: String?): Set<String?>? {
        return mmkv?.getStringSet(key, null)
    }

    fun setStringSet(key: String?, set: HashSet<String?>?): Boolean? {
        return mmkv?.encode(key, set)
    }

    fun removeString(key: String?): SharedPreferences.Editor? {
        return mmkv?.remove(key)
    }
}
