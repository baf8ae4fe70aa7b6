/*
 * Keeps app-wide login state, checks platform token expiry, clears the platform account on logout,
 * registers this device for push, and picks a preferred camera resolution. Login state lives in
 * SharedPreferences keys. updateLoginState turns those keys and isConnectedNet into the two
 * StateFlows and userName, so it must run again after any of them change. checkLoginBeforeCall and
 * hasValidLoginCredentials read the keys directly, and both use isTokenExpired, which reads the
 * JWT exp claim. registerDeviceToXSwitch reads only the in-memory platform flag, so
 * updateLoginState must run before it, and the PUSH_ID it stores is what clearPlatformLoginState
 * later uses to unregister the device.
 */
package cn.evvonia.cherrycall.utils

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.provider.Settings
import android.util.Size
import android.widget.Toast

import androidx.compose.runtime.mutableStateOf

import cn.jpush.android.api.JPushInterface
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.data.DeviceRegistrationParams
import cn.evvonia.cherrycall.data.DeviceRegistrationRequest
import cn.evvonia.cherrycall.sip.SipManager

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object SettingsUtil {
    /**
     * Read only by updateLoginState. While it is false, both login flags become false even if
     * credentials are still stored.
     */
    val isConnectedNet = mutableStateOf(true)

    /**
     * The one-slot buffer lets the non-suspending tryEmit in checkLoginBeforeCall succeed while
     * collectors are busy. A second event that arrives while the slot is still full is dropped.
     */
    val unauthorizedEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    // 状态: 登录平台账号
    private val _hadLoginPlatform = MutableStateFlow("PLATFORM_USER_TOKEN".getStringInSp().isNotBlank())
    /**
     * The starting value looks only at the stored token and ignores connectivity. updateLoginState
     * later combines it with isConnectedNet.
     */
    val hadLoginPlatform: StateFlow<Boolean> = _hadLoginPlatform
    private val _hadLoginGuest = MutableStateFlow("HAD_LOGIN_GUEST".getBooleanInSp(false))
    val hadLoginGuest: StateFlow<Boolean> = _hadLoginGuest
    var userName = mutableStateOf("")


    // 更新状态
    fun updateLoginState() {
        "updateLoginState".logI()
        _hadLoginPlatform.value = "PLATFORM_USER_TOKEN".getStringInSp().isNotBlank() &&
                                 isConnectedNet.value
        _hadLoginGuest.value = "HAD_LOGIN_GUEST".getBooleanInSp(false) &&
                              isConnectedNet.value

        val app = CherryCallApplication.instance
        // The branches are checked in order, so when both flags are true the platform account name
        // wins over the guest label.
        userName.value = when {
            _hadLoginPlatform.value ->
                "PLATFORM_ACCOUNT_NAME".getStringInSp()
            _hadLoginGuest.value ->
                app.getString(R.string.text_guest)
            else ->
                app.getString(R.string.status_unregistered)
        }
    }

    /**
     * @return true 表示本地凭据可放行（仍可能需后台 refresh）；false 表示应跳登录
     */
    fun checkLoginBeforeCall(): Boolean {
        val token = "PLATFORM_USER_TOKEN".getStringInSp()
        // A stored but expired token does not fall through to the guest flag. This differs from
        // hasValidLoginCredentials, which checks the guest flag first and accepts a refresh token.
        if (token.isNotBlank()) {
            if (!isPlatformTokenExpired()) return true
        } else if ("HAD_LOGIN_GUEST".getBooleanInSp()) {
            return true
        }
        val context = CherryCallApplication.instance
        // A non-blank token here can only mean it has expired, so the message says the login
        // expired rather than asking the user to log in.
        val message = if (token.isNotBlank()) {
            context.getString(R.string.msg_login_expired)
        } else {
            context.getString(R.string.msg_please_login)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        unauthorizedEvent.tryEmit(Unit)
        return false
    }

    fun hasValidLoginCredentials(): Boolean {
        // The guest flag is checked first, so a guest passes even if a stale platform token is
        // also stored.
        if ("HAD_LOGIN_GUEST".getBooleanInSp()) return true
        if ("PLATFORM_USER_TOKEN".getStringInSp().isBlank()) return false
        if (!isPlatformTokenExpired()) return true
        // An expired access token still counts as valid when a refresh token is stored.
        return "PLATFORM_REFRESH_TOKEN".getStringInSp().isNotBlank()
    }

    fun isPlatformTokenExpired(): Boolean {
        val token = "PLATFORM_USER_TOKEN".getStringInSp()
        return isTokenExpired(token, "PLATFORM_TOKEN_EXPIRES".getLongInSp())
    }

    /**
     * 提前若干秒视为过期。
     * 优先用 access_token 中的 JWT exp；解析失败时退回本地记录的到期时间。
     */
    fun isTokenExpired(token: String, expiresAt: Long, nowSec: Long = System.currentTimeMillis() / 1000): Boolean {
        // Example with a JWT exp of 1000 and a 30-second margin: nowSec 970 is expired because 970
        // >= 970, while 969 is not.
        decodeJwtExp(token)?.let { expSec ->
            return nowSec >= expSec - TOKEN_EXPIRE_MARGIN_SEC
        }
        // If there is no usable exp and no positive stored expiry, the token is treated as never
        // expired.
        return expiresAt > 0 && nowSec >= expiresAt - TOKEN_EXPIRE_MARGIN_SEC
    }

    private fun decodeJwtExp(token: String): Long? {
        val parts = token.split(".")
        // A JWT must have exactly three dot-separated segments, and the payload is the middle one.
        if (parts.size != 3) return null
        return try {
            val padded = parts[1].let { segment ->
                val mod = segment.length % 4
                // Restores Base64 padding. A length of 10 gives mod 2, so two "=" are added, and
                // mod 0 adds none. Mod 1 adds three, which the decoder rejects, and the catch
                // below then returns null.
                segment + "=".repeat((4 - mod) % 4)
            }
            val json = String(
                Base64.getUrlDecoder().decode(padded),
                Charsets.UTF_8,
            )
            // A regex scan rather than a JSON parse: it takes the first "exp" key that has an
            // unquoted integer value. Zero or a missing match gives null, so isTokenExpired falls
            // back to the stored expiry.
            val expRegex = Regex("\"exp\"\\s*:\\s*(\\d+)")
            expRegex.find(json)?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it > 0 }
        } catch (_: Exception) {
            null
        }
    }


    /**
     * Tokens are treated as expired this many seconds before their real expiry.
     */
    private const val TOKEN_EXPIRE_MARGIN_SEC = 30L

    /**
     * 1. 清理平台账户所有信息
     * 2. 反注册设备
     * 3. 重置访客登录标记 HAD_LOGIN_GUEST
     */
    fun clearPlatformLoginState() {
        // 1. 反注册设备
        val pushId = "PUSH_ID".getStringInSp()
        // Both IDs must be read here, before the SIP callback below blanks them.
        val userId = "PLATFORM_ACCOUNT_ID".getStringInSp()
        "userId-> $userId, pushId->$pushId".logI()
        // The unregister call is fire-and-forget on a new IO scope. Local data is cleared whatever
        // its result, and errors are only printed.
        if (pushId.isNotEmpty() && userId.isNotEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    CherryCallRetrofitClient.service.unRegisterDevice(userId, pushId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // 2. 清理应用内与平台用户关联的数据
        putInSp(false, "HAD_LOGIN_GUEST")

        SipManager.deletePlatformSipAndUa {
            // 3. 删除SharedPreferences保存的账户信息
            putInSp("", "PLATFORM_ACCOUNT_NAME")
            putInSp("", "PLATFORM_ACCOUNT_LOGIN")
            putInSp("", "PLATFORM_ACCOUNT_NUMBER")
            putInSp("", "PLATFORM_ACCOUNT_PASSWORD")
            putInSp("", "PLATFORM_ACCOUNT_ID")
            putInSp("", "PLATFORM_SIP_IP")
            putInSp("", "PLATFORM_SIP_PORT")
            putInSp("", "PLATFORM_DOMAIN")
            putInSp("", "PLATFORM_BASE_URL")
            putInSp("", "PLATFORM_AOR")
            putInSp("", "PLATFORM_USER_TOKEN")
            putInSp("", "PLATFORM_REFRESH_TOKEN")
            putInSp(0L, "PLATFORM_TOKEN_EXPIRES")
            // PUSH_ID is cleared but PUSH_TOKEN is kept, so registerDeviceToXSwitch can still use
            // it as a fallback.
            putInSp("", "PUSH_ID")

            // Runs after the keys are blanked, so both flags turn false and userName shows the
            // unregistered text.
            updateLoginState()
            // 4.修改目前api
            CherryCallRetrofitClient.resetServerUrl("https://platform.example")
        }
    }


    // 获取当前设备IP（IPv4）
    fun getLocalIpAddress(): String? {
        // Returns the first non-loopback IPv4 address in interface enumeration order. It returns
        // null when there is none or when a SocketException is thrown.
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    fun registerDeviceToXSwitch() {
        // Runs on a new IO scope that is not tied to any lifecycle. The caller gets no result, and
        // the platform check uses the in-memory flag only.
        CoroutineScope(Dispatchers.IO).launch {
            // 使用内存中的平台登录状态
            if (!_hadLoginPlatform.value) {
                "Not logged in to platform, skipping device registration".logI()
                return@launch
            }

            val platformUser = "PLATFORM_ACCOUNT_NAME".getStringInSp()
            // The push registration ID is preferred, and the stored PUSH_TOKEN is used when it is
            // null or empty.
            var pushToken = JPushInterface.getRegistrationID(CherryCallApplication.instance);
            if (pushToken.isNullOrEmpty()) {
                pushToken = "PUSH_TOKEN".getStringInSp()
            }

            "registerDeviceToXSwitch $platformUser $pushToken".logI()
            if (platformUser.isEmpty() || pushToken.isEmpty()) {
                "Missing required data for device registration".logI()
                return@launch
            }

            // For example, account "user1" on a device of brand B gives "user1 - B".
            val deviceName = "$platformUser - ${Build.BRAND}"
            // The request's device-id field carries the platform account ID, while ANDROID_ID goes
            // in the next field.
            val deviceId = "PLATFORM_ACCOUNT_ID".getStringInSp()
            val osName = "Android"
            val resolvedDeviceId = Settings.Secure.getString(
                CherryCallApplication.instance.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "unknown-device"
            val packageName = CherryCallApplication.instance.packageName

            try {
                val response = CherryCallRetrofitClient.service.registerDevice(
                    DeviceRegistrationRequest(
                        deviceName,
                        deviceId,
                        osName,
                        resolvedDeviceId,
                        DeviceRegistrationParams(
                            pushToken,
                            packageName,
                            false
                        )
                    )
                )

                // 服务端返回的 id 可能是数字或字符串
                val pushID = (response["id"] as? Number)?.toLong()?.toString()
                    ?: response["id"]?.toString()
                // A numeric id such as 42.0 becomes "42" through toLong, and any other non-null id
                // uses toString. It is saved as PUSH_ID for a later unregister.
                if (pushID != null) {
                    putInSp(pushID, "PUSH_ID")
                }
                "Device registered successfully with push token ->$pushID".logI()
            } catch (e: Exception) {
                // Failures are only logged and are not retried.
                e.printStackTrace()
                "Device registration failed".logI()
            }
        }
    }

    /**
     * Set once per process by getPreferResolution, including when the default was used.
     */
    private var cachedPreferResolution: Size? = null
    /**
     * Returns the supported camera size closest to portrait 1080x1920,
     * falling back to 1080x1920 itself when none can be queried. The result is cached.
     */
    fun getPreferResolution(): Size {
        cachedPreferResolution?.let { return it }

        // Exceptions from the camera query, such as access errors, are caught, so both failure and
        // null results fall back to 1080x1920.
        val prefer = runCatching { queryCameraClosestResolution(Size(1080, 1920)) }.getOrNull()
                ?: run {
                    "prefer resolution default 1080*1920".logI()
                    Size(1080, 1920)
                }

        "prefer resolution -> ${prefer.width}x${prefer.height}".logI()
        // The fallback is cached too, so a failed query is not tried again later.
        cachedPreferResolution = prefer
        return prefer
    }

    private fun queryCameraClosestResolution(target: Size): Size? {
        val app = CherryCallApplication.instance
        val cameraManager = app.getSystemService(CameraManager::class.java) ?: return null

        // Returns null for a camera whose characteristics cannot be read, so it matches neither
        // facing test.
        val lensFacingOf: (String) -> Int? = { cameraId ->
            runCatching {
                cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.LENS_FACING)
            }.getOrNull()
        }
        // Front camera first, then back camera, then any camera
        val selectedCameraId = cameraManager.cameraIdList.firstOrNull { cameraId ->
            lensFacingOf(cameraId) == CameraCharacteristics.LENS_FACING_FRONT
        } ?: cameraManager.cameraIdList.firstOrNull { cameraId ->
            lensFacingOf(cameraId) == CameraCharacteristics.LENS_FACING_BACK
        } ?: cameraManager.cameraIdList.firstOrNull() ?: return null

        // Sizes are queried for SurfaceTexture preview output. Any failure gives an empty list and
        // therefore null.
        val outputSizes = runCatching {
            cameraManager.getCameraCharacteristics(selectedCameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?.getOutputSizes(SurfaceTexture::class.java)
        }.getOrNull().orEmpty()

        if (outputSizes.isEmpty()) return null

        // Example with target 1080x1920: 1080x1920 has distance 0. 720x1280 has distance 360² +
        // 640² = 539200. The smallest distance wins, and on a tie the larger area wins because of
        // the negated product.
        return outputSizes
                .map { size ->
                    // Normalize to portrait (width <= height).
                    if (size.width > size.height) {
                        // A landscape 1920x1080 becomes 1080x1920, so it can match the portrait
                        // target. distinct then merges sizes that become equal.
                        Size(size.height, size.width)
                    } else {
                        Size(size.width, size.height)
                    }
                }
                .distinct()
                .minWithOrNull(
                        compareBy<Size>(
                                { cameraSizeDistanceTo(it, target) },
                                // Prefer bigger preview surface if distances are tied.
                                { -(it.width.toLong() * it.height.toLong()) }
                        )
                )
    }

    // Squared distance between two sizes
    private fun cameraSizeDistanceTo(size: Size, target: Size): Long {
        // Differences are widened to Long before squaring so the products are computed in Long.
        val dw = (size.width - target.width).toLong()
        val dh = (size.height - target.height).toLong()
        return dw * dw + dh * dh
    }
}
