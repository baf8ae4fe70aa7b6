/*
 * Fetches the outbound call tasks and publishes them as a read-only StateFlow for the task list
 * screen. getPreviewCallTasks runs the request in a coroutine on ioScope and wraps it in
 * showLoading and dismissLoading. On success it replaces the list, and on failure it shows a
 * load-failed toast.
 */
package cn.evvonia.cherrycall.ui.contacts

import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.data.CherryCallException
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.data.PreviewCallTaskBean
import cn.evvonia.cherrycall.data.WrapperBean
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logE

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// 外呼任务列表 ViewModel
class PreviewCallTasksViewModel : BaseViewModel() {

    // 外呼任务列表
    private val _taskList =
        MutableStateFlow(WrapperBean(mutableListOf<PreviewCallTaskBean>(), System.currentTimeMillis()))
    /**
     * asStateFlow gives observers a read-only view, so only this class can replace the list.
     */
    val taskList = _taskList.asStateFlow()

    // 获取外呼任务列表数据
    fun getPreviewCallTasks() {
        ioScope.launch {
            showLoading()

            val result = safeApiExecute {
                CherryCallRetrofitClient.service.getPreviewCallTasks()
            }

            // A fresh timestamp makes the new wrapper differ from the old one, so observers get an
            // update even when the task list is unchanged.
            result.onSuccess {
                logD("getPreviewCallTasks success -> ${it.size}")
                // A new list, so the one the screen shows never changes under it
                _taskList.value = _taskList.value.copy(it.toMutableList(), System.currentTimeMillis())
            }

            result.onFailure {
                it as CherryCallException
                logE( "getPreviewCallTasks error -> ${it.errorMsg}")
                showToastMsg(CherryCallApplication.instance.getString(R.string.msg_load_failed))
            }

            dismissLoading()
        }
    }
}
