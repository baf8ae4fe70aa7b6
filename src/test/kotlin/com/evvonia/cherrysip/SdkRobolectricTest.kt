package com.evvonia.cherrysip

import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base for SDK tests under Robolectric. Api and CherrySipSDK are instrumented so that the Api
 * natives go to ShadowApi and System.loadLibrary becomes a no-op: no native library is needed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowApi::class],
    instrumentedPackages = ["com.evvonia.cherrysip.Api", "com.evvonia.cherrysip.CherrySipSDK"]
)
abstract class SdkRobolectricTest
