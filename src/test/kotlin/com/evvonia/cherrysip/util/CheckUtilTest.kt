/*
 * Runs CheckUtil's validators over tables of inputs and compares each list of results, in order.
 */
package com.evvonia.cherrysip.util

import org.junit.Assert.assertEquals
import org.junit.Test

class CheckUtilTest {
    @Test
    fun addressNumberAndUriRules() {
        // Four octets of 0 to 255 with no port pass; 256, three octets or a port fail.
        val ipv4 = listOf("192.168.1.20", "0.0.0.0", "255.255.255.255", "256.1.1.1", "1.2.3", "10.0.0.1:5060")
        assertEquals(listOf(true, true, true, false, false, false), ipv4.map(CheckUtil::isIpV4))
        // A bare address passes, ports 0 and 70000 are out of range, and a host name is refused.
        val withPort = listOf("10.0.0.1", "10.0.0.1:5060", "10.0.0.1:0", "10.0.0.1:70000", "host:5060")
        assertEquals(listOf(true, true, false, false, false), withPort.map(CheckUtil::isValidIPAddressWithPortFast))

        // Digits, spaces, parentheses, hyphens, a leading plus, star and hash pass; letters, empty
        // input and a leading minus fail.
        val numbers = listOf("1001", "+86 (10) 1234-5678", "*21#", "12a4", "", "-1")
        assertEquals(listOf(true, true, true, false, false, false), numbers.map(CheckUtil::isTelNumber))
        assertEquals(listOf(true, false, false), listOf("tel:+1-555", "tel:", "sip:1001").map(CheckUtil::isTelUri))

        val uris = listOf("sip:1001@example.com", "sip:10.0.0.1:5060", "sips:bob@host.org;transport=tls", "sip:", "1001@example.com", "sip:a b@host")
        assertEquals(listOf(true, true, true, false, false, false), uris.map(CheckUtil::checkUri))
        // A user part may carry a sip: prefix but not an @ domain.
        assertEquals(listOf(true, true, false), listOf("1001", "sip:alice", "alice@example.com").map(CheckUtil::checkUriUser))
    }
}
