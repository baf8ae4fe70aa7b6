/*
 * Checks that TimberUtil.init in debug mode plants a Timber tree whose lines reach Robolectric's
 * ShadowLog.
 */
package com.evvonia.cherrysip.util

import com.evvonia.cherrysip.SdkRobolectricTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

class TimberUtilTest : SdkRobolectricTest() {
    @Test
    fun inDebugModeALogLineReachesLogcat() {
        // Trees already planted are noted so the finally block uproots only those init added.
        val planted = Timber.forest()
        TimberUtil.init(RuntimeEnvironment.getApplication(), true)
        try {
            Timber.tag("TimberUtilTest").i("hello")
            assertTrue(ShadowLog.getLogsForTag("TimberUtilTest").any { it.msg == "hello" })
        } finally {
            TimberUtil.setDebugMode(false)
            (Timber.forest() - planted.toSet()).forEach { Timber.uproot(it) }
        }
    }
}
