/*
 * Connects server responses to Kotlin flows: handleResponse emits successful data or throws, and
 * netErrorCatch turns anything thrown upstream into a CherryCallException for a caller's handler,
 * with a message chosen by exception category.
 */
package cn.evvonia.cherrycall.data

import cn.evvonia.cherrycall.base.BaseResponse
import cn.evvonia.cherrycall.utils.logE
import com.google.gson.JsonParseException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import org.json.JSONException
import retrofit2.HttpException

/**
 * 构建一个服务响应处理方法 FlowCollector<T>.handleResponse
 */
@Throws(Exception::class)
suspend fun <T> FlowCollector<T>.handleResponse(response: BaseResponse<T>) {
    // A failed response stops the flow by throwing, so a downstream netErrorCatch receives the
    // exception instead of any emitted value.
    if (!response.isSuccess()) {
        throw response.fetchException()
    }
    emit(response.fetchData() as T)
}

/**
 * Emits the raw value with no success check, for results not wrapped in BaseResponse.
 */
suspend fun <T> FlowCollector<T>.handleSpecialResponse(response: T) {
    emit(response)
}

/**
 * 扩展Flow<T>的catch{}, 捕获异常, 并处理
 * 将其它异常包装成CherryCallException，并交由action处理
 */
fun <T> Flow<T>.netErrorCatch(
    action: suspend FlowCollector<T>.(error: CherryCallException) -> Unit
): Flow<T> {
    // catch only sees exceptions from upstream operators, and since action runs on the
    // FlowCollector it may emit a fallback value.
    return this.catch { e ->
        try {
            when (e) {
                is CherryCallException -> {
                    logE("netErrorCatch Exception -> ${e.errorMsg}")
                    action(e)
                }
                else -> {
                    val exception = CherryCallException()
                    when (e) {
                        is HttpException -> {
                            // Only status 500 gets its own message; any other HTTP code, e.g. 404,
                            // falls to the generic server message.
                            when (e.code()) {
                                500 -> {
                                    // 对500服务器错误进行处理...
                                    exception.errorMsg = "服务器500"
                                }
                                else -> {
                                    exception.errorMsg = "未知服务器错误"
                                }
                            }
                        }
                        is JsonParseException,
                        is JSONException,
                        is ParseException -> {
                            exception.errorMsg = "数据解析错误"
                        }
                        is ConnectException,
                        is SocketTimeoutException,
                        is UnknownHostException -> {
                            exception.errorMsg = "网络请求超时"
                        }
                        else -> {
                            exception.errorMsg = "未知错误"
                        }
                    }
                    action(exception)
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown by action itself are only logged, so the flow completes normally
            // instead of failing.
            logE( " netErrorCatch -> ${e.message}")
        }
    }
}

/**
 * 是否是权限错误
 */
fun CherryCallException.isNoPermission(): Boolean {
    // Requires code 403 and text matching the phrase, ignoring case.
    return errorCode == 403 && errorText.equals("no permission", true)
}
