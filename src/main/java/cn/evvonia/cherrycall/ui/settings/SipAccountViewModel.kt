/*
 * Holds state for the SIP account screens: a dialog flag, the account list paired with a
 * timestamp, and the account being edited. Lookups scan SipManager's in-memory list, while
 * refreshListState reloads that list on ioScope and republishes it. isInfoChange compares form
 * input against the stored account.
 */
package cn.evvonia.cherrycall.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.data.WrapperBean
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.sip.SipTransport

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SipAccountViewModel @Inject constructor() : BaseViewModel() {

    @Inject
    lateinit var dbRepository: DBRepository

    val showAddDialog = mutableStateOf(false)
    /**
     * Starts from whatever SipManager holds when the ViewModel is built, stamped with the current
     * time.
     */
    private val _refreshList: MutableStateFlow<WrapperBean<List<SipAccount>>> =
        MutableStateFlow(
            WrapperBean(
                SipManager.sipList.value,
                System.currentTimeMillis()
            )
        )
    val refreshList: StateFlow<WrapperBean<List<SipAccount>>> = _refreshList
    val sipBean: MutableState<SipAccount> = mutableStateOf(SipAccount())

    /**
     * Copies the first account with a matching id into sipBean and returns true; with no match,
     * sipBean keeps its old value and false is returned.
     */
    fun loadSipBean(id: Int): Boolean {
       SipManager.sipList.value.forEach {
            if (id == it.id) {
                sipBean.value = it
                return true
            }
        }
        return false;
    }

    fun findSipAccount(id: Int): SipAccount? {
        SipManager.sipList.value.forEach {
            if (id == it.id) {
                return it
            }
        }
        return null
    }

    /**
     * The new value is published only after fillSipList returns, so it carries the reloaded list.
     */
    fun refreshListState() {
        ioScope.launch {
            SipManager.fillSipList()
            _refreshList.value = WrapperBean(
                SipManager.sipList.value,
                System.currentTimeMillis()
            )
        }
    }

    fun isInfoChange(
        id: Int,
        userName: String,
        account: String,
        password: String,
        domain: String,
        serverIp: String,
        port: String,
        transport: SipTransport
    ): Boolean {
        SipManager.sipList.value.forEach {
            if (id == it.id) {
                // Any single difference counts, for example a stored port "5060" against an
                // entered "5061"; transport is compared by its value.
                if (it.registerName != userName
                    || it.account != account
                    || it.password != password
                    || it.domain != domain
                    || it.server != serverIp
                    || it.port != port
                    || it.transport != transport.value
                ) {
                    return true
                }
                return false
            }
        }
        // An id not found in the list is reported as changed.
        return true
    }

}
