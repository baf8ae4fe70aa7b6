/*
 * Adds the saved platform token as a Bearer value in the X-XTRA-AUTH-ID header of every request.
 * It then emits SettingsUtil.unauthorizedEvent when a 403 looks like a lost session. A 403 on the
 * login POST, or one whose body says no permission, passes through without the event.
 */
package cn.evvonia.cherrycall.data

import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.getStringInSp
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val accessToken = getStringInSp("PLATFORM_USER_TOKEN")
        val originalRequest = chain.request()
        val newBuilder =
            originalRequest.newBuilder().header("X-XTRA-AUTH-ID", "Bearer $accessToken")
        // The response is always returned unchanged; the event is only a side signal to listeners.
        val response = chain.proceed(newBuilder.build())
        if (response.code == 403 &&
            // A 403 may also mean "no permission" rather than an expired session,
            // so such responses must not force the user to quit
            !isLoginRequest(originalRequest) &&
            !isNoPermissionResponse(response)
        ) {
            // tryEmit does not suspend the network thread, and its result is ignored.
            SettingsUtil.unauthorizedEvent.tryEmit(Unit)
        }
        return response
    }

    private fun isLoginRequest(request: okhttp3.Request): Boolean {
        return request.method == "POST" && request.url.encodedPath == "/api/sessions"
    }

    private fun isNoPermissionResponse(response: Response): Boolean {
        // Any failure, such as a body that is not JSON, yields false, so the 403 is treated as a
        // lost session.
        return runCatching {
            // peekBody copies at most 4 KiB without consuming the stream, so the caller can still
            // read the whole body. A longer body is cut off, fails to parse, and yields false.
            val body = response.peekBody(PEEK_BODY_LIMIT).string()
            val json = JSONObject(body)
            // optString also turns a numeric code into text, so {"code":403,"message":"No
            // Permission"} gives 403 and returns true.
            val code = json.optString("code").toIntOrNull()
            code == 403 && (
                json.optString("error_text").equals("no permission", ignoreCase = true) ||
                    json.optString("message").equals("no permission", ignoreCase = true)
                )
        }.getOrDefault(false)
    }

    companion object {
        private const val PEEK_BODY_LIMIT = 4 * 1024L
    }
}
