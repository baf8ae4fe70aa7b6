/*
 * SIP server address, with both port and IP kept as strings.
 */
package cn.evvonia.cherrycall.data

data class PlatformSipBean (
    val sip_port: String,
    val sip_ip: String
)
