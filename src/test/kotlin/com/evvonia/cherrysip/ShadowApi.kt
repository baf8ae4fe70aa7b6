/*
 * Stands in for Api's native methods with fixed answers: one account 1001 at example.com with
 * vendor Cisco-CP-8845 and codec H264, and a peer named Alice. ua_accept and baresip_command
 * append to the shared calls list, which tests read and clear after each test.
 */
package com.evvonia.cherrysip

import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Answers the Api natives that the event paths under test reach; records the calls.
 */
@Implements(Api::class)
class ShadowApi {
    companion object {
        /**
         * One list for all instances and tests, in a thread-safe list type; it is only emptied
         * when a test clears it.
         */
        val calls = CopyOnWriteArrayList<String>()
    }

    /**
     * The account pointer comes from the UA pointer: uap 11 gives 1011.
     */
    @Implementation fun ua_account(uap: Long): Long = uap + 1000
    @Implementation fun account_aor(accp: Long) = "sip:1001@example.com"
    @Implementation fun account_auth_user(accp: Long) = "1001"
    @Implementation fun account_auth_pass(accp: Long) = "secret"
    /**
     * Read by the SDK as telProvider and vendor; the event test expects tel.example.com and brand
     * Cisco.
     */
    @Implementation fun account_extra(accp: Long) = "tel_provider=tel.example.com;vendor=Cisco-CP-8845"
    @Implementation fun account_video_codecs(accp: Long) = "H264"
    @Implementation fun sip_msg_xhdr(msgp: Long, name: String) = "<sip:1001@example.com>"
    @Implementation fun ua_accept(uap: Long, msgp: Long) { calls += "ua_accept $uap $msgp" }
    @Implementation fun call_sess_cmp(callp: Long, msgp: Long) = true
    @Implementation fun call_peername(callp: Long) = "Alice"
    @Implementation fun call_remote_party_id(callp: Long) = ""
    @Implementation fun baresip_command(cmd: String): String { calls += cmd; return "" }
}
