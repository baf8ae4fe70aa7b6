/*
 * Loads, deletes and stops the phone numbers of one outbound call task. Each action runs in a
 * coroutine on ioScope, between showLoading and dismissLoading. A caller sets taskId first,
 * because the number request reads it when it is built. The loaded list is published through
 * numberList. Deleting a number reloads the list on success, while stopping one only reports
 * success through its callback.
 */
package cn.evvonia.cherrycall.ui.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.data.CherryCallException
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.data.PreviewCallTaskNumberBean
import cn.evvonia.cherrycall.data.WrapperBean
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logE
import com.google.gson.Gson

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

// 外呼任务详情 ViewModel
class PreviewCallTaskDetailViewModel : BaseViewModel() {

    /**
     * Read when getPreviewCallTaskNumbers builds its request, so it must hold the task's ID before
     * that call.
     */
    val taskId: MutableState<String> = mutableStateOf("")  // 外呼任务 ID

    val taskName: MutableState<String> = mutableStateOf("")  // 外呼任务名称

    // 任务外呼号码列表
    private val _numberList =
        MutableStateFlow(WrapperBean(mutableListOf<PreviewCallTaskNumberBean>(), System.currentTimeMillis()))
    val numberList = _numberList

    // 获取任务号码列表数据
    fun getPreviewCallTaskNumbers() {
        ioScope.launch {
            showLoading()

            val result = safeApiExecute {
                CherryCallRetrofitClient.service.getPreviewCallTaskNumbers(taskId.value)
            }

            // Each success stores a fresh timestamp beside the list, so the new wrapper differs
            // from the old one and the flow emits even when the numbers are unchanged.
            result.onSuccess {
                logD( "getPreviewCallTaskNumbers success -> ${it.size}")
                // A new list, so the one the screen shows never changes under it
                _numberList.value = _numberList.value.copy(it.toMutableList(), System.currentTimeMillis())
            }

            result.onFailure {
                // The failure is handled as a CherryCallException so its errorMsg can be logged,
                // and the user sees only a generic load-failed toast.
                it as CherryCallException
                logE( "getPreviewCallTaskNumbers error -> ${it.errorMsg}")
                showToastMsg(CherryCallApplication.instance.getString(R.string.msg_load_failed))
            }

            dismissLoading()
        }
    }

    fun deletePreviewCallTaskNumber(bean: PreviewCallTaskNumberBean, callBack: (success: Boolean) -> Unit) {
        ioScope.launch {
            showLoading()

            val result = safeApiExecute {
                CherryCallRetrofitClient.service.deletePreviewCallTaskNumber(
                    bean.groupId,
                    bean.id,
                )
            }

            result.onSuccess {
                logD("deletePreviewCallTaskNumber success -> $it")
                // The callback runs before the reload starts. getPreviewCallTaskNumbers launches
                // its own coroutine, so this one reaches dismissLoading without waiting for the
                // new list.
                callBack.invoke(true)
                getPreviewCallTaskNumbers()
            }

            result.onFailure {
                it as CherryCallException
                logE("deletePreviewCallTaskNumber error -> ${it.errorMsg}")
                callBack.invoke(false)
                showToastMsg(CherryCallApplication.instance.getString(R.string.msg_delete_failed))
            }

            dismissLoading()
        }
    }

    // 停止外呼号码：号码状态改为 stop
    fun modifyPreviewCallNumber(id: String, onSuccess: () -> Unit) {
        ioScope.launch {
            showLoading()

            val result = safeApiExecute {
                // The request body is the JSON object {"call_status":"stop"}, sent for the number
                // with this id.
                val map = hashMapOf<String, String>()
                map["call_status"] = "stop"
                val requestBody = Gson().toJson(map).toRequestBody("application/json".toMediaTypeOrNull())
                CherryCallRetrofitClient.service.modifyPreviewCallNumber(id, requestBody)
            }

            result.onSuccess {
                logD("modifyPreviewCallNumber success -> $it")
                onSuccess.invoke()
            }

            // On failure only the error is logged. No toast is shown and onSuccess is not called,
            // so the caller gets no signal.
            result.onFailure {
                it as CherryCallException
                logE("modifyPreviewCallNumber error -> ${it.errorMsg}")
            }

            dismissLoading()
        }
    }
}
