/*
 * Holds mutable connection settings with preset defaults and turns the current values into JSON
 * through kotlinx.serialization, which @Serializable enables.
 */
package com.evvonia.cherrysip.h323

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
class H323Config {
    var ip: String? = "127.0.0.1"
    var port: Int = 1720
    var h323id: String? = "h323-"
    var name: String? = "CherrySip"
    var partyNumber: String = "100"
    var e164: String? = "+86-13800000000"
    var email: String = "user@example.com"
    var isUseGk: Boolean = false
    var gkIp: String? = "127.0.0.1"
    var gkPort: Int = 1719
    var isAutoAnswer: Boolean = true  // Default auto answer to true
    var isVideoSupported: Boolean = false  // Default video support to false
    var grqTimeout: Int = 15
    var rrqTimeout: Int = 10
    var regTimeout: Int = 300

    fun toJsonString(prettyPrint: Boolean = false): String {
        // Neither Json instance turns on encodeDefaults, so properties still holding their initial
        // values are left out; prettyPrint true builds a new indented configuration on each call.
        val json = if (prettyPrint) {
            Json { this.prettyPrint = true }
        } else {
            Json
        }
        return json.encodeToString(this)
    }
}
