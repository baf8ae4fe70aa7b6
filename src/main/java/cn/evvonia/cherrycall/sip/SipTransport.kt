/*
 * Maps transport names to enum values, case-insensitively, with TCP for any unrecognised name.
 */
package cn.evvonia.cherrycall.sip

enum class SipTransport(val value: String) {
    UDP("udp"),
    TCP("tcp"),
    TLS("tls")
    ;

    companion object {
        fun fromValue(value: String): SipTransport {
            return entries.find { it.value.equals(value, ignoreCase = true) } ?: TCP
        }
    }
}
