/*
 * Signs a user in without the login screen. It points the Retrofit client at the local test server
 * and fetches an access token (the password defaults to the login plus "-pass"). It stores the
 * token, expiry, account id, name, extension and domain in shared preferences, then marks the
 * network online and has SettingsUtil re-read the login state.
 */
package cn.evvonia.cherrycall.testing

import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.putInSp
import kotlinx.coroutines.runBlocking

/** Stores what a platform login stores (LoginViewModel), with a real token from the stand-in. */
fun signIn(login: String, password: String = "$login-pass") = runBlocking {
    CherryCallRetrofitClient.resetServerUrl("https://127.0.0.1:${StubServer.port}")
    val access = CherryCallRetrofitClient.service.getAccessToken(mapOf("login" to login, "password" to password, "jwt" to "true"))
    putInSp(access.token!!, "PLATFORM_USER_TOKEN")
    putInSp(access.expires!!, "PLATFORM_TOKEN_EXPIRES")
    putInSp(access.user_id.toString(), "PLATFORM_ACCOUNT_ID")
    putInSp(access.name!!, "PLATFORM_ACCOUNT_NAME")
    putInSp(access.extn!!, "PLATFORM_ACCOUNT_NUMBER")
    putInSp("127.0.0.1:${StubServer.port}", "PLATFORM_DOMAIN")
    online()
    SettingsUtil.updateLoginState()
}
