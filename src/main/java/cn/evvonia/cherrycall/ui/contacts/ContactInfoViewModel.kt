/*
 * Holds the state for one contact's detail screen: the contact's id, name and number as Compose
 * state, plus a flow of that contact's call history. Set the number before loading history,
 * because the history query matches stored calls against it exactly. Deleting sends the id to the
 * server and reports the result through a callback.
 */
package cn.evvonia.cherrycall.ui.contacts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.data.CherryCallException
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.utils.logI

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContactInfoViewModel : BaseViewModel() {

    private val dbRepository =
        DBRepository(AppDatabase.getDatabase(CherryCallApplication.instance))

    val contactId: MutableIntState = mutableIntStateOf(0)

    val contactName: MutableState<String> = mutableStateOf("")

    val contactNumber: MutableState<String> = mutableStateOf("")
    private val _historyCalls =
        MutableStateFlow<List<CallHistory>>(listOf())
    /**
     * Read-only view of the history list that the UI collects.
     */
    val historyCalls: StateFlow<List<CallHistory>> get() = _historyCalls.asStateFlow()

    /*================== event =============================*/
    fun getContactCallHistory() {
        ioScope.launch {
            // Loads every stored call, keeps only exact matches on the current number, and puts
            // the newest startTime first. If nothing matches, for example with the default empty
            // number, the list is empty.
            _historyCalls.value = dbRepository.getAllCallHistory()
                .filter { it.remoteNumber == contactNumber.value }
                .sortedByDescending { it.startTime }
        }
    }

    /**
     * callBack is invoked from the coroutine launched on ioScope.
     */
    fun deleteContact(callBack: (res: Boolean) -> Unit) {
        ioScope.launch {
            val response = safeApiSpecialExecute {
                // Sends whatever contactId holds right now, which is 0 if it was never set.
                CherryCallRetrofitClient.service.deleteOneContact(contactId.intValue)
            }
            response.onSuccess {
                logI("deleteContact success -> ${it.size}")
                // The code is read from the map as a Double, so 200.0 becomes 200 and yields true;
                // any other code yields false.
                val code = it["code"] as Double
                callBack(code.toInt() == 200)
            }
            response.onFailure {
                logI("deleteContact error -> ${(it as CherryCallException).errorMsg}")
                // On any failure the caller gets false before the toast is shown.
                callBack(false)
                showToastMsg(
                    CherryCallApplication.instance.getString(
                        R.string.msg_delete_failed
                    )
                )
            }
        }
    }

}
