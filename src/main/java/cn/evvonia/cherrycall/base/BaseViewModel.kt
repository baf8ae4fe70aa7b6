/*
 * Gives screen view models a shared Compose view state, a snackbar host, an event flow and an IO
 * coroutine scope, plus wrappers that turn API calls into Result values. The three safe-call
 * methods and loadingExecute catch exceptions and pass them to handleError, which builds a
 * CherryCallException with a message and, for HTTP errors, a code and body text. A BaseResponse
 * counts as success only when its code is 200. Cancellation is rethrown rather than wrapped, and
 * the scope is cancelled when the view model is cleared.
 */
package cn.evvonia.cherrycall.base

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import cn.evvonia.cherrycall.data.CherryCallException
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logE

import com.google.gson.JsonParseException

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

abstract class BaseViewModel : ViewModel() {


    // 页面状态（所有页面通用的状态）
    var viewState: MutableState<ViewState> = mutableStateOf(ViewState())

    val snackbarHostState = SnackbarHostState()

    /**
     * With no replay, a value emitted while nobody collects is dropped rather than kept.
     */
    val _eventBus = MutableSharedFlow<String>()
    val eventBus: SharedFlow<String> = _eventBus


    /**
     * SupervisorJob keeps one failed child, such as a snackbar launch, from cancelling the others.
     */
    val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())


    /**
     * 显示加载中loading
     */
    fun showLoading() {
        updateState { it.copy(isLoading = true) }
    }

    /**
     * 隐藏加载中loading
     */
    fun dismissLoading() {
        updateState { it.copy(isLoading = false) }
    }

    /**
     *
     * 显示消息提示
     */
    fun showToastMsg(msg: String) {
        // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine
        // and the caller returns at once.
        ioScope.launch {
            snackbarHostState.showSnackbar(msg)
        }
    }

    /**
     * 更新状态
     */
    protected fun updateState(block: (ViewState) -> ViewState) {
        // The block receives the current state and returns its replacement, so callers copy only
        // the fields they change.
        viewState.value = block(viewState.value)
        logD("update view state: isLoading = ${viewState.value.isLoading}")
    }

    /**
     * 响应码为200时，返回结果为成功
     */
    suspend fun <T> safeApiExecute(apiCall:suspend () -> BaseResponse<T>): Result<T> {
        return try {
            val response = apiCall()
            if (response.fetchCode() == 200){
                Result.success(response.fetchData() as T)
            }else{
                // The third argument is true only for code 401; for example code 500 with message
                // m fails with 500, m and false.
                Result.failure(CherryCallException(response.fetchCode(),response.fetchMsg(),response.fetchCode() == 401))
            }
        } catch (e: Exception) {
            Result.failure(handleError(e))
        }
    }

    /**
     * 直接返回调用结果，异常时返回失败
     */
    suspend fun <T> safeApiSpecialExecute(apiCall:suspend () -> T): Result<T>{
       return try {
           // There is no code check here: whatever apiCall returns counts as success, and only a
           // thrown exception fails.
           Result.success(apiCall())
        } catch (e:Exception){
            Result.failure(handleError(e))
        }
    }

    /**
     * 直接返回响应码为200的最高解析response
     */
    suspend fun <T> safeApiExecuteForHighestResponse(apiCall:suspend () -> BaseResponse<T>): Result<BaseResponse<T>>{

        return try {
            val response = apiCall()
            if (response.fetchCode() == 200){
                // The whole response is returned, so the caller can read more than the data.
                Result.success(response)
            }else{
                Result.failure(CherryCallException(response.fetchCode(),response.fetchMsg(),response.fetchCode() == 401))
            }
        }catch (e:Exception){
            Result.failure(handleError(e))
        }
    }

    /**
     * 清除错误状态
     */
    fun clearError() {
        updateState { it.copy(error = null) }
    }


    /**
     * 执行 block 期间显示加载状态，结束后隐藏
     */
    suspend fun <T> loadingExecute(block: suspend () -> T): Result<T> {
        return try {
            updateState { it.copy(isLoading = true) }
            Result.success(block())
        } catch (e: Exception) {
            Result.failure<T>(handleError(e))
        }finally {
            // Runs on success, failure and cancellation alike, so isLoading is reset even when
            // handleError rethrows.
            updateState { it.copy(isLoading = false) }
        }

    }

    private fun handleError(e: Exception) :CherryCallException{
        // A cancelled caller stops here instead of going on with a failure result.
        if (e is CancellationException) throw e
        e.printStackTrace()
        // errorCode and errorText are set only for HttpException; other errors keep what the
        // no-argument constructor gives them.
        val exception = CherryCallException()
        if (e is HttpException){
            exception.errorCode = (e.code())
            exception.errorText = parseHttpErrorText(e)
        }
        // For example, an HttpException with code 404 gives "Not Found" and errorCode 404, while
        // an UnknownHostException gives the timeout message.
        val msg = when(e){
            is HttpException -> {
                when(e.code()){
                    HttpURLConnection.HTTP_NOT_FOUND -> "Not Found"
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> "服务器500"
                    HttpURLConnection.HTTP_FORBIDDEN -> "Not Authorized"
                    else -> "未知服务器错误"
                }
            }
            is IllegalStateException -> "状态异常"
            is JsonParseException, is JSONException, is ParseException -> "数据解析错误"
            is ConnectException, is SocketTimeoutException, is UnknownHostException -> "网络请求超时"
            else -> "未知错误"
        }
        exception.errorMsg = (msg)
        logE("http error -> ${exception.errorMsg}, code -> ${exception.errorCode}, errorText -> ${exception.errorText}")
        return exception
    }

    private fun parseHttpErrorText(e: HttpException): String {
        try {
            // A missing or empty body skips parsing and yields "".
            val errorBody = e.response()?.errorBody()?.string()
            if (!errorBody.isNullOrEmpty()) {
                val jsonObject = JSONObject(errorBody)
                val errorText = jsonObject.optString("error_text")
                // optString gives "" for a missing key, so a non-empty "error_text" wins and
                // "message" is the fallback; {"message":"bad"} gives "bad".
                return if (errorText.isEmpty()) {
                    jsonObject.optString("message")
                } else {
                    errorText
                }
            }
        } catch (ex: Exception) {
            // 解析失败时返回空字符串
        }
        return ""
    }


    /**
     * 页面状态
     */
    data class ViewState(
        val isLoading: Boolean = false,
        val error: String? = null,
        val isRefreshing: Boolean = false
    )




    override fun onCleared() {
        super.onCleared()
        /**
         * Stops every coroutine still running in ioScope, including pending snackbars.
         */
        ioScope.cancel()
    }
}
