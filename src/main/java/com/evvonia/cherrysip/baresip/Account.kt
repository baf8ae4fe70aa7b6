/*
 * Reads the native fields once, at construction, so later native changes are not seen here.
 * telProvider and vendor keep their defaults until onSipAccountCreate parses them out of extra.
 */
package com.evvonia.cherrysip.baresip

import com.evvonia.cherrysip.Api
import com.evvonia.cherrysip.util.Utils

/**
 * Fields of the native account (accp). The extra parameter carries tel_provider, vendor and h323.
 */
class Account(val accp: Long) {
    val aor: String = Api.account_aor(accp)
    val authUser: String = Api.account_auth_user(accp)
    var authPass: String = Api.account_auth_pass(accp)
    val videoCodec: String = Api.account_video_codecs(accp)
    private val extra: String = Api.account_extra(accp)
    /**
     * Only the exact value "yes" makes isH323 true.
     */
    val isH323: Boolean = Utils.paramValue(extra, "h323") == "yes"
    var telProvider: String = ""
        private set
    var vendor: SipVendor = SipVendor.parse(null)
        private set

    fun onSipAccountCreate() {
        telProvider = Utils.paramValue(extra, "tel_provider")
        vendor = SipVendor.parse(Utils.paramValue(extra, "vendor"))
    }
}
