/*
 * Checks under Robolectric that generated R ids resolve to the shipped resources: a color's id and
 * value, the app name, and the launcher icon as a bitmap.
 */
package cn.evvonia.cherrycall

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun shippedIdsResolveToTheirResources() {
        // Pins the id's numeric value, not only that it resolves.
        assertEquals(0x7f050021, R.color.black_000000)
        assertEquals(0xFF000000.toInt(), context.getColor(R.color.black_000000))
        assertEquals("CherryCall", context.getString(R.string.app_name))
        assertTrue(context.getDrawable(R.mipmap.ic_launcher) is BitmapDrawable)
    }

}
