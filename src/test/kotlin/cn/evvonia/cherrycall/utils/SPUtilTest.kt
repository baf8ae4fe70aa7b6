/*
 * Opens the CherryCall store through SPUtil and writes a string, a boolean, a long and a blank
 * string through putInSp. Each value is read back with its matching getter. A double goes through
 * SPUtil's own putDouble and getDouble.
 */
package cn.evvonia.cherrycall.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SPUtilTest {

    @Test
    fun valuesRoundTripThroughTheStoreAndBlankStringsReadAsTheDefault() {
        SPUtil.init("CherryCall", ApplicationProvider.getApplicationContext())
        putInSp("https://127.0.0.1:8443", "PLATFORM_BASE_URL")
        putInSp(true, "HAD_AGREE_PERMISSIONS")
        putInSp(1700000000L, "PLATFORM_TOKEN_EXPIRES")
        putInSp(" ", "PLATFORM_USER_TOKEN")

        assertEquals("https://127.0.0.1:8443", getStringInSp("PLATFORM_BASE_URL", "https://platform.example"))
        assertEquals(true, getBooleanInSp("HAD_AGREE_PERMISSIONS"))
        assertEquals(1700000000L, "PLATFORM_TOKEN_EXPIRES".getLongInSp())
        // The stored value is a lone space, yet the default "none" comes back, so a blank string
        // reads as absent.
        assertEquals("none", getStringInSp("PLATFORM_USER_TOKEN", "none"))
        // let ignores putDouble's result and only runs the read after the write.
        assertEquals(0.5, SPUtil.putDouble("gain", 0.5).let { SPUtil.getDouble("gain") })
    }
}
