/*
 * Seeds files/config with a comment line and two settings, then has Config.loadCherrySipConfig
 * merge in new values. It then checks the rewritten file and what Config reads back.
 */
package com.evvonia.cherrysip.baresip

import com.evvonia.cherrysip.SdkRobolectricTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ConfigTest : SdkRobolectricTest() {
    @Test
    fun writesParamsIntoConfigFileKeepingOtherVariables() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "config")
        file.writeText("# comment\nuser_agent CherryCall/1.0\nsip_listen 0.0.0.0:5060\n")

        Config.loadCherrySipConfig(context, mapOf("sip_listen" to "0.0.0.0:5070", "avc_profile" to "4d0028"))

        // The comment line is gone, sip_listen is replaced in place, and avc_profile, which was
        // not in the file before, is appended last.
        assertEquals(
            listOf("user_agent CherryCall/1.0", "sip_listen 0.0.0.0:5070", "avc_profile 4d0028"),
            file.readLines()
        )
        assertEquals("CherryCall/1.0", Config.variable("user_agent"))
        // "4d0028" splits into profile 0x4d, constraint 0 and level 0x28.
        assertEquals(Config.H264ProfileLevelId(0x4d, 0, 0x28), Config.parseProfileLevelIdOrDefault(Config.getAvcProfile()))
    }
}
