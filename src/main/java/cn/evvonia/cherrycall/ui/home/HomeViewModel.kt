/*
 * Holds the home screen's state: a server contacts list, call history from the local database, a
 * number waiting to be dialed, and flags for dialogs and the preview call entry. Each loader runs
 * on ioScope and publishes by replacing the whole value of a private MutableStateFlow or a Compose
 * state, and the screen reads the public read-only views. Menu settings and contacts are fetched
 * only when a platform token or the login flag is present. Adding a contact posts a JSON body and,
 * on success, reloads the contacts and closes the edit dialog.
 */
package cn.evvonia.cherrycall.ui.home

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.compose.runtime.mutableStateOf
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.data.CherryCallException
import cn.evvonia.cherrycall.data.CherryCallRetrofitClient
import cn.evvonia.cherrycall.data.ContactsBean
import cn.evvonia.cherrycall.data.WrapperBean
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.utils.PinyinUtils
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logE
import com.google.gson.Gson
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val dbRepository: DBRepository
) : BaseViewModel() {

    /**
     * Starts as an empty list stamped with the creation time, and each publish also sets a new
     * time next to the list.
     */
    private val _contactsList = MutableStateFlow(WrapperBean<List<ContactsBean>>(ArrayList(), System.currentTimeMillis()))
    val contactsList: StateFlow<WrapperBean<List<ContactsBean>>>
        get() = _contactsList.asStateFlow()

    private val _historyCalls = MutableStateFlow<List<CallHistory>>(emptyList())
    val historyCalls: StateFlow<List<CallHistory>>
        get() = _historyCalls.asStateFlow()

    /**
     * Null means no number is waiting. It changes only through setPendingDialNumber.
     */
    private val _pendingDialNumber = MutableStateFlow<String?>(null)
    val pendingDialNumber: StateFlow<String?>
        get() = _pendingDialNumber.asStateFlow()

    /**
     * Closed by addOneContact after the server accepts a new contact.
     */
    val showContactEditDialog = mutableStateOf(false)

    val showAudioPermissionDialog = mutableStateOf(false)

    val showCameraPermissionDialog = mutableStateOf(false)

    /**
     * Set by getMenuSettings and false until the menu fetch succeeds with a matching entry.
     */
    val showPreviewCallEntry = mutableStateOf(false)

    fun setPendingDialNumber(number: String?) {
        _pendingDialNumber.value = number
    }

    fun getMenuSettings() {
        val platformToken = getStringInSp("PLATFORM_USER_TOKEN")
        // With no stored token, the entry is hidden and no request is made.
        if (platformToken.isBlank()) {
            showPreviewCallEntry.value = false
            return
        }

        ioScope.launch {
            val response = safeApiSpecialExecute {
                CherryCallRetrofitClient.service.getMenuSettings()
            }
            when (response.isSuccess) {
                true -> {
                    val settings = response.getOrNull()
                    // For example, menus [{k:"Reports"}, {k:"Call Campaign"}] give true. Null
                    // settings, null menus or no key equal to "Call Campaign" give false.
                    showPreviewCallEntry.value = settings?.menus?.any { it.k == "Call Campaign" } ?: false
                    logD("getMenuSettings success -> showPreviewCallEntry=${showPreviewCallEntry.value}")
                }
                else -> {}
            }
            // On a failed call, the error is logged and the entry is hidden, so it never stays
            // visible after an error.
            response.exceptionOrNull()?.let { e ->
                logE("getMenuSettings error -> ${(e as CherryCallException).errorMsg}")
                showPreviewCallEntry.value = false
            }
        }
    }

    fun getAllContacts() {
        ioScope.launch {
            // If the user is not logged in to the platform, the inner job returns at once and the
            // current list is kept.
            val job1 = launch {
                if (SettingsUtil.hadLoginPlatform.value != true) {
                    return@launch
                }
                val response = safeApiExecute {
                    CherryCallRetrofitClient.service.getAllContacts()
                }
                when (response.isSuccess) {
                    true -> {
                        val data = response.getOrNull()
                        logD("getAllContacts success -> ${data?.size}")
                        // Each contact gets a pinyin form of its name, and the list is sorted by it.
                        val processedContacts = data?.map { contact ->
                            contact.apply { sort_key = PinyinUtils.toPinyin(contact.name) }
                        }?.sortedBy { it.sort_key } ?: emptyList()

                        // 更新数据: a new list, so the one the screen shows never changes under it
                        _contactsList.value = _contactsList.value.copy(data = processedContacts, time = System.currentTimeMillis())
                    }
                    else -> {

                    }
                }
                // A failure is only logged, so the list shown before stays in place.
                response.exceptionOrNull()?.let {
                    logE("getAllContacts error -> ${(it as CherryCallException).errorMsg}")

                }
            }
            job1.join()
        }
    }

    fun getAllCallHistory() {
        ioScope.launch {
            // Replaces the whole in-memory history with what the repository returns.
            val result = dbRepository.getAllCallHistory()
            logD("getCallHistory all -> size:${result.size}")
            _historyCalls.value = result
        }
    }

    fun deleteCallHistory(record: CallHistory) {
        ioScope.launch {
            // The database delete runs first. Afterwards the in-memory list is filtered by id
            // instead of being reread, so every entry with that id disappears from the UI.
            dbRepository.deleteCallHistoryById(record.id)
            // 更新 UI 状态（手动过滤）
            _historyCalls.value = _historyCalls.value.filter { it.id != record.id }
        }
    }

    fun addOneContact(name: String, phone: String, isBoy: Boolean, isPrivate: Boolean) {
        ioScope.launch {
            val response = safeApiExecute {
                // For isBoy=true and isPrivate=false the body is
                // {"name":…,"phone":…,"gender":"male","authority_flag":"1"}. A private contact
                // sends "0".
                val map = hashMapOf<String, String>()
                map["name"] = name
                map["phone"] = phone
                map["gender"] = if (isBoy) "male" else "female"
                map["authority_flag"] = if (isPrivate) "0" else "1"
                val json = Gson().toJson(map)
                val requestBody = json.toRequestBody("application/json".toMediaTypeOrNull())
                CherryCallRetrofitClient.service.addOneContact(requestBody)
            }
            when (response.isSuccess) {
                true -> {
                    // getAllContacts starts its own coroutine, so the dialog closes without
                    // waiting for the reload.
                    getAllContacts()
                    showContactEditDialog.value = false
                }
                else -> {
                }
            }
            // On any failure, a toast is shown and the dialog stays open with its input.
            response.exceptionOrNull()?.let {
                showToastMsg(CherryCallApplication.instance.getString(R.string.msg_add_failed))
            }
        }
    }
}
