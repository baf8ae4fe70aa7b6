/*
 * Wraps a native SIP message handle, reading headers through Api and registering itself in a
 * shared manager collection.
 */
package com.evvonia.cherrysip.baresip

import com.evvonia.cherrysip.Api
import com.evvonia.cherrysip.managers.CherrySipManager

class SipMsg(val msgP: Long) {

    fun getCustomHeaderValue(name: String): String {
        return Api.sip_msg_xhdr(msgP, name)
    }

    fun add() {
        CherrySipManager.sipMsgs.add(this)
    }

    fun remove() {
        CherrySipManager.sipMsgs.remove(this)
    }
}
