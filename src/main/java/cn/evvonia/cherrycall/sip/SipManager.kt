package cn.evvonia.cherrycall.sip

import cn.evvonia.cherrycall.db.DBRepository
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.ui.dial.CallState
import cn.evvonia.cherrycall.utils.TimeData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SipManager {
    /**
     * The reject flag is stored before the call ends, and only the reject path resets state to
     * idle here.
     */
    fun endCall(reject: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            this@SipManager.reject = reject
            staticBitmap?.recycle()
            staticBitmap = null
            // Call operations run on the main thread, and currentCall is cleared in both branches.
            withContext(Dispatchers.Main) {
                if (reject) {
                    currentCall?.reject()
                    setToIdle(true)
                } else {
                    currentCall?.hangup()
                }
                currentCall = null
            }
        }
    }

    fun setToIdle(needDelay: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            // With needDelay, the finished call state stays visible for 500 ms before a fresh
            // CallState replaces it. The reject flag is cleared afterwards.
            if(needDelay) {
                delay(500)
            }
            _callState.value = CallState()
            reject = false
        }
    }

    fun registerByExtn(extn: String, callback: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val account = _sipList.value.firstOrNull {
                it.account == extn && it.fromUser
            }
            // The callback still runs when no fromUser account matches, without any registration.
            if (account == null) {
                callback()
            } else {
                createAndRegisterAORWithoutPwd(
                    account.registerName,
                    account.domain,
                    account.account,
                    "${account.domain}:${account.port}",
                    SipTransport.fromValue(account.transport),
                    account.password
                )
                // The callback fires after a fixed one-second wait rather than on a registration
                // result.
                delay(1000)
                callback()
            }
        }
    }

    fun registerBySipAccount(account: SipAccount, callback: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            createAndRegisterAORWithoutPwd(
                account.registerName,
                account.domain,
                account.account,
                "${account.domain}:${account.port}",
                SipTransport.fromValue(account.transport),
                account.password
            )
            delay(1000)
            callback()
        }
    }

    fun registerByThirdSipAccount(account: SipAccount, callback: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            createAndRegisterAOR(
                account.registerName,
                account.domain,
                account.account,
                account.password,
                "${account.domain}:${account.port}",
                SipTransport.fromValue(account.transport))
            delay(1000)
            callback()
        }
    }

    fun registerSipAndUa(id: Int, callback: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val account = _sipList.value.firstOrNull {
                it.id == id
            } ?: return@launch
            // Unlike the other paths, this one builds the host part from server instead of domain.
            // An unknown id returns without calling the callback.
            createAndRegisterAOR(
                account.registerName,
                account.domain,
                account.account,
                account.password,
                "${account.server}:${account.port}",
                SipTransport.fromValue(account.transport))
            // Toggle the account's fromUser flag and reload the list
            val ua = account.copy(fromUser = !account.fromUser)
            val repository: DBRepository = dbRepository
            val res = repository.modifySipAccount(ua)
            // If no row was updated, the list is not reloaded and the callback is never called.
            if (res <= 0) {
                return@launch
            }
            _sipList.value = repository.getAllSipAccount().toMutableList()
            delay(2000)
            callback()
        }
    }

    private fun startTimer(): Job {
        // Runs until the returned Job is cancelled. For example, 3725 s gives 1 h 2 min 5 s.
        return CoroutineScope(Dispatchers.Main).launch {
            var sec = 0
            while (isActive) {
                delay(1000)
                sec++
                _callDuration.value = TimeData(sec/3600, (sec%3600)/60, sec%60)
            }
        }
    }
}
