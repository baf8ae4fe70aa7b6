package com.evvonia.cherrysip.baresip

import com.evvonia.cherrysip.Api
import com.evvonia.cherrysip.managers.CherrySipManager

/**
 * A native user agent (uap), created by the "create" event and kept in CherrySipManager.uas.
 */
class UserAgent(val uap: Long) {
    val account = Account(Api.ua_account(uap))

    /**
     * Returns the native call pointer, or 0 when the call cannot be created.
     */
    fun callAlloc(xcallp: Long, vidMode: Int): Long {
        return Api.ua_call_alloc(uap, xcallp, vidMode)
    }

    fun currentCall(): Call? {
        return CherrySipManager.calls.firstOrNull { it.ua.uap == uap }
    }

    fun remove() {
        CherrySipManager.uas.remove(this)
        if (CherrySipManager.currentUa === this) CherrySipManager.currentUa = null
    }

    fun destroy() {
        Api.ua_destroy(uap)
    }

    fun unregister() {
        Api.ua_unregister(uap)
    }

    fun addCustomSipHeader(name: String, value: String) {
        Api.ua_add_custom_hdr(uap, name, value)
    }

    fun removeCustomSipHeader(name: String) {
        Api.ua_rm_custom_hdr(uap, name)
    }

    companion object {
        /**
         * Accepts a bare AoR or a whole account line ("name" <sip:x@d>;auth_user=...), which is
         * reduced to its AoR before comparing.
         */
        fun ofAor(aor: String): UserAgent? {
            val plain = if (aor.contains("<")) aor.substringAfter("<").substringBefore(">") else aor.substringBefore(";")
            return CherrySipManager.uas.firstOrNull { it.account.aor == plain.trim() }
        }

        fun ofUap(uap: Long): UserAgent? {
            return CherrySipManager.uas.firstOrNull { it.uap == uap }
        }

        /**
         * Allocates a native UA from an account line; returns 0 on failure.
         */
        fun uaAlloc(uri: String): Long {
            return Api.ua_alloc(uri)
        }
    }
}
