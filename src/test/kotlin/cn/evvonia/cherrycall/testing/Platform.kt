package cn.evvonia.cherrycall.testing

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.service.RefreshAndNotificationService
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.login.LoginViewModel
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.getStringInSp
import com.evvonia.cherrysip.managers.CSNetManager
import cn.jpush.android.api.JPushInterface
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Waits up to [ms] for [done], running what is posted to the (paused) main looper meanwhile. */
fun waitFor(what: String, ms: Long = 20_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/**
 * Robolectric's default network lacks NET_CAPABILITY_INTERNET: give it that and let the SDK's
 * CSNetManager read it. The app copies it into SettingsUtil.isConnectedNet only on a change of
 * CSNetManager's flow, which an earlier test may have set already: set the copy too.
 */
fun online() {
    val app = CherryCallApplication.instance
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    CSNetManager.init(app)
    SettingsUtil.isConnectedNet.value = CSNetManager.checkNetConnect()
}

/**
 * Online for a test, offline after it, as the next test's app finds the host: else that app writes
 * the change into isConnectedNet from a background thread, and a Compose state write left
 * unapplied on the main looper as a test ends stalls Compose for the later tests in this JVM.
 */
class Online : ExternalResource() {
    override fun before() = online()
    override fun after() {
        SettingsUtil.isConnectedNet.value = false
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Waits for the end of SettingsUtil.clearPlatformLoginState (its last step resets the base URL),
 * whose state writes run in the background (see [Online]). The apps of earlier tests in this JVM
 * still collect SettingsUtil.unauthorizedEvent and clear again: let those rounds end too.
 */
fun waitForLoggedOut() {
    val loggedOut = { "PLATFORM_USER_TOKEN".getStringInSp().isBlank() && "PLATFORM_BASE_URL".getStringInSp() == "https://platform.example" }
    waitFor("logout", done = loggedOut)
    val settled = System.currentTimeMillis() + 1_000
    waitFor("the logout to settle") { System.currentTimeMillis() > settled && loggedOut() }
}

/**
 * Runs [action], which emits SettingsUtil.unauthorizedEvent, and waits for the logout rounds of
 * the apps of this JVM that collect it (each ends in SipManager.refreshInfo++) to end, so that
 * none clears the state that the test sets next, or reaches into a later test.
 */
fun afterUnauthorized(action: () -> Unit) {
    var last = SipManager.refreshInfo.intValue
    action()
    waitFor("a logout round") { SipManager.refreshInfo.intValue != last }
    var changed = System.currentTimeMillis()
    waitFor("the logout rounds to end") {
        SipManager.refreshInfo.intValue.let { if (it != last) { last = it; changed = System.currentTimeMillis() } }
        System.currentTimeMillis() - changed > 1_000
    }
    waitForLoggedOut()
}

/**
 * Starts RefreshAndNotificationService as the app does. The service an earlier test started stays
 * in this JVM: it stops listening to calls, so that one call is not listed twice.
 */
fun startNotificationService(): ServiceController<RefreshAndNotificationService> {
    runCatching { RefreshAndNotificationService.instance.listenJob?.cancel() }
    return Robolectric.buildService(RefreshAndNotificationService::class.java).create().startCommand(0, 1)
}

/** The Room rows of the platform's SIP accounts (`fromUser`). */
fun platformAccounts() = runBlocking {
    DBRepository(AppDatabase.getDatabase(CherryCallApplication.instance)).getAllSipAccount().filter { it.fromUser }
}

/** Logs [user] in as the login screen does after the consent; waits for onSuccess and push registration. */
fun loginAs(user: String) {
    JPushInterface.init(CherryCallApplication.instance)
    val done = CountDownLatch(1)
    LoginViewModel().toLoginPlatform(StubServer.account(user), "$user-pass") { done.countDown() }
    waitFor("login of $user") { done.count == 0L && "PUSH_ID".getStringInSp().isNotEmpty() }
}
