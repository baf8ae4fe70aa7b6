/*
 * Holds the login screen state and runs account or guest login against the platform API, saving
 * results in shared preferences through putInSp. Account login takes a chain of coroutines on
 * ioScope: it fetches a JWT access token, then the SIP server address, then the user's extensions,
 * which are added to SipManager. It also fetches a second token without the jwt flag. The caller's
 * onSuccess runs only at the end of the SIP chain, which starts only when the token response has a
 * user_id. Failures clear the platform login state and show a localized toast.
 */
package cn.evvonia.cherrycall.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.data.CherryCallException
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.data.isNoPermission
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.utils.getBooleanInSp
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.putInSp
import cn.evvonia.cherrycall.utils.SettingsUtil
import kotlinx.coroutines.launch

class LoginViewModel : BaseViewModel() {

    var name: MutableState<String> = mutableStateOf("")
    var password: MutableState<String> = mutableStateOf("")
    var domain: MutableState<String> = mutableStateOf("")
    /**
     * True until the HAD_AGREE_PERMISSIONS flag has been stored as true, so the private-protocol
     * reminder shows on every launch before the user agrees.
     */
    var showRemindPrivateProtocol: MutableState<Boolean> = mutableStateOf(!"HAD_AGREE_PERMISSIONS".getBooleanInSp())

    fun toLoginPlatform(userName: String, pwd: String, onSuccess: () -> Unit) {
        ioScope.launch {
            // 支持 "user@domain" 格式：解析出用户名和域名，设置动态 Base URL
            var loginUser = userName
            if (userName.contains("@")) {
                loginUser = userName.substringBefore("@")
                val serverAddress = userName.substringAfter("@")
                CherryCallRetrofitClient.resetServerUrl("https://$serverAddress")
            }

            // 如果没有设置过自定义地址，使用默认地址
            if ("PLATFORM_BASE_URL".getStringInSp().isEmpty()) {
                CherryCallRetrofitClient.resetServerUrl("https://platform.example")
            }

            val result = safeApiSpecialExecute {
                // The "jwt" flag set to true separates this request from the one in getVertoToken,
                // which sends the same credentials without it.
                CherryCallRetrofitClient.service.getAccessToken(
                    hashMapOf(
                        "login" to loginUser,
                        "password" to pwd,
                        "jwt" to true
                    )
                )
            }
            if (result.isSuccess) {
                result.getOrThrow().let { content ->
                    content.name?.let{putInSp(it, "PLATFORM_ACCOUNT_NAME")}
                    content.token?.let{putInSp(it, "PLATFORM_USER_TOKEN")}
                    content.refresh_token?.let{putInSp(it, "PLATFORM_REFRESH_TOKEN")}
                    content.expires?.let{putInSp(it, "PLATFORM_TOKEN_EXPIRES")}
                    // Clears any earlier guest-mode flag, because toLoginGuest sets the same key
                    // to true.
                    putInSp(false, "HAD_LOGIN_GUEST")
                    // The SIP registration chain, and with it onSuccess, starts only when user_id
                    // is present. Without user_id this method never calls onSuccess.
                    content.user_id?.let {
                        putInSp(it.toString(), "PLATFORM_ACCOUNT_ID")
                        //register SIP accounts
                        fetchPlatformSipIp(it,onSuccess)
                    }
                    content.extn?.let{putInSp(it, "PLATFORM_ACCOUNT_NUMBER")}
                    putInSp(loginUser, "PLATFORM_ACCOUNT_LOGIN")
                    putInSp(pwd, "PLATFORM_ACCOUNT_PASSWORD")
                    // 保存真实的登录名
                    putInSp(userName, "LAST_LOGIN_ACCOUNT")
                    // 保存域名
                    val domainDisplay = CherryCallRetrofitClient.mBaseUrl.replace("https://", "").replace("http://", "")
                    putInSp(domainDisplay, "PLATFORM_DOMAIN")
                    domain.value = domainDisplay
                    //get verto sip user token
                    getVertoToken(loginUser,pwd)
                }

                // Runs only on success, after all token and account fields have been written.
                SettingsUtil.updateLoginState()
                // 登录成功后触发设备注册
                SettingsUtil.registerDeviceToXSwitch()
            }
            val throwable = result.exceptionOrNull()
            // On failure the platform login state is cleared and the loading indicator dismissed
            // before the toast, so the screen does not stay busy.
            if (throwable != null) {
                throwable.printStackTrace()
                SettingsUtil.clearPlatformLoginState()
                dismissLoading()
                showToastMsg(loginFailureMessage(throwable))
            }
        }
    }

    /**
     * Gets a second token with the same credentials and stores it as the Verto token. A failure is
     * only logged and does not undo the login.
     */
    suspend fun getVertoToken(loginUser:String,pwd:String){
        val result = safeApiSpecialExecute {
            CherryCallRetrofitClient.service.getAccessToken(
                hashMapOf(
                    "login" to loginUser,
                    "password" to pwd
                )
            )
        }
        if (result.isSuccess){
            result.getOrThrow().token?.let {
                putInSp(it, "PLATFORM_USER_VERTO_TOKEN")
            }
        }

        val throwable = result.exceptionOrNull()
        if (throwable != null) {
            throwable.printStackTrace()
        }
    }

    private fun loginFailureMessage(throwable: Throwable): String {
        val context = CherryCallApplication.instance
        // Only 401 and 403 from CherryCallException get specific messages. isNoPermission
        // separates a permission refusal from wrong credentials. Every other error falls back to
        // the generic failure text.
        if (throwable is CherryCallException && (throwable.errorCode == 403 || throwable.errorCode == 401)) {
            return if (throwable.isNoPermission()) {
                context.getString(R.string.msg_login_no_permission)
            } else {
                context.getString(R.string.msg_login_wrong_credentials)
            }
        }
        return context.getString(R.string.msg_login_failed)
    }

    /**
     * Returns true when the error was a permission refusal and has been fully handled. Callers
     * then stop without calling onSuccess.
     */
    private fun handleNoPermissionFailure(throwable: Throwable): Boolean {
        if (throwable is CherryCallException && throwable.isNoPermission()) {
            SettingsUtil.clearPlatformLoginState()
            dismissLoading()
            showToastMsg(CherryCallApplication.instance.getString(R.string.msg_login_no_permission))
            return true
        }
        return false
    }

    /**
     * 游客模式登录
     */
    fun toLoginGuest() {
        // 如果没有设置过自定义地址，使用默认地址
        if ("PLATFORM_BASE_URL".getStringInSp().isEmpty()) {
            CherryCallRetrofitClient.resetServerUrl("https://platform.example")
        }
        putInSp(true, "HAD_LOGIN_GUEST")
        SettingsUtil.updateLoginState()
    }

    /**
     * 获取用户所在平台的SIP服务器IP
     */
    private fun fetchPlatformSipIp(userId: Int, onSuccess: () -> Unit) {
        // Runs in its own coroutine, so toLoginPlatform continues without waiting for it.
        ioScope.launch {
            val apiResult = safeApiSpecialExecute {
                CherryCallRetrofitClient.service.fetchPlatformSipIp()
            }
            apiResult.getOrNull()?.let {
                //保存平台SIP底层ip和port
                putInSp(it.sip_ip, "PLATFORM_SIP_IP")
                putInSp(it.sip_port, "PLATFORM_SIP_PORT")
                //register sip only if there is a extension account
                fetchExtensions(userId,it.sip_ip, it.sip_port, onSuccess)
            }
            val throwable = apiResult.exceptionOrNull()
            // For errors other than a permission refusal, the SIP IP and port are stored as empty
            // strings and onSuccess still runs, so login completes without SIP.
            if (throwable != null) {
                if (handleNoPermissionFailure(throwable)) {
                    return@launch
                }
                putInSp("","PLATFORM_SIP_IP")
                putInSp("", "PLATFORM_SIP_PORT")
                onSuccess()
            }
        }
    }
    /**
     * 依据非空分机，进行注册。
     */
    private fun fetchExtensions(userId: Int, ip:String?, port:String?, onSuccess: () -> Unit) {
        // A null ip or port from the previous step is passed to SipManager as an empty string.
        ioScope.launch {
            val apiResult = safeApiSpecialExecute {
                CherryCallRetrofitClient.service.fetchExtensions(userId)
            }
            apiResult.getOrNull()?.let {
                // An empty extension list still counts as success and finishes the login.
                if(it.isEmpty()){
                    onSuccess()
                }else{
                    for (result in it){
                        // Each extension is added with an empty completion callback. onSuccess
                        // runs once, after the loop, without waiting for any registration result.
                        SipManager.addOneSipAccount(result.name, result.domain, result.extn, ip ?: "", port ?: "", result.password){
                        }
                    }
                    onSuccess()
                }
            }
            val throwable = apiResult.exceptionOrNull()
            // As in fetchPlatformSipIp, only a permission refusal stops the flow. Any other error
            // still calls onSuccess.
            if (throwable != null) {
                if (handleNoPermissionFailure(throwable)) {
                    return@launch
                }
                onSuccess()
            }
        }
    }
}
